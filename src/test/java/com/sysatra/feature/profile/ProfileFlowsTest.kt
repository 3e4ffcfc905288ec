package com.sysatra.feature.profile

import android.app.Application
import android.os.Looper
import androidx.room.Room
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.widgetfeed.WidgetFeedNotifier
import com.sysatra.core.widgetfeed.WidgetFeedPublisher
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.feature.albums.WidgetFeedCoordinator
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.FamilyOriginalConsentStore
import com.sysatra.feature.shared.InboxPendingCountStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Profile jobs that call the backend, through their view models and the app's repository
 * talking to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileFlowsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend(context)
    private val repository = backend.repository
    private val database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    /** Runs the main looper (viewModelScope) until [done] holds. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun signIn(phoneDigits: String) = runBlocking { backend.signInWithSms("+86$phoneDigits") }

    private fun familyHome(pending: InboxPendingCountStore = InboxPendingCountStore()) =
        FamilyHomeViewModel(repository, backend.tokenStore, FamilyOriginalConsentStore(context, repository), pending)

    @Test
    fun accountDeletionNeedsTheConfirmWordAndCanBeRevoked() {
        val phone = StandInBackend.freshPhoneDigits()
        signIn(phone)
        val model = AccountDeletionViewModel(repository, widgetFeed())
        var signedOut = false

        // A wrong word is refused at once and nothing is requested.
        model.requestDeletion("delete", expectedWord = "DELETE") { signedOut = true }
        assertEquals(AccountDeletionNotice.ConfirmMismatch, model.uiState.value.notice)
        assertEquals("active", runBlocking { repository.fetchDeletionStatus() }.state)

        model.selectMode(AccountDeletionMode.Grace)
        model.requestDeletion("DELETE", expectedWord = "DELETE") { signedOut = true }
        awaitUntil { signedOut }
        assertEquals(AccountDeletionStep.Done, model.uiState.value.step)
        assertFalse(model.uiState.value.submittedImmediate)
        assertNull(runBlocking { backend.tokenStore.getAccessToken() })

        // Signing in again finds the deletion pending; revoking it restores the account.
        signIn(phone)
        assertEquals("deletion_pending", runBlocking { repository.fetchDeletionStatus() }.state)
        runBlocking { repository.cancelAccountDeletion() }
        assertEquals("active", runBlocking { repository.fetchDeletionStatus() }.state)
    }
}
