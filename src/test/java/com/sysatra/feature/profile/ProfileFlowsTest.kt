/*
 * Tests Profile view models built by hand, using a plain Application, StandInBackend's repository
 * and token store, and an in-memory Room database. Each test signs in with phone digits, calls
 * view-model actions and spins the main looper through awaitUntil until the expected state
 * appears. It then checks the server's view through the repository or the token store. Refusals
 * that happen before any request are asserted at once, without waiting.
 */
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
    /**
     * Queries are allowed on the main thread, which is the thread these tests call from; the
     * database is closed after each test.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    /** Runs the main looper (viewModelScope) until [done] holds. */
    private fun awaitUntil(done: () -> Boolean) {
        // Sets a 10-second wall-clock deadline; each round idles the main looper and then sleeps
        // 10 ms so background work can progress.
        val end = System.currentTimeMillis() + 10_000
        // If done already holds, the loop body never runs and no looper work is done.
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Throws IllegalStateException with "timed out" once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Passing a shared InboxPendingCountStore lets the test read the pending count that the view
     * model updates.
     */
    private fun familyHome(pending: InboxPendingCountStore = InboxPendingCountStore()) =
        FamilyHomeViewModel(repository, backend.tokenStore, FamilyOriginalConsentStore(context, repository), pending)

    @Test
    fun familyHomeCreatesRenamesApprovesAndDissolves() {
        val owner = StandInBackend.freshPhoneDigits()
        val joiner = StandInBackend.freshPhoneDigits()
        backend.signIn(owner)
        val pending = InboxPendingCountStore()
        val model = familyHome(pending)

        model.refresh()
        awaitUntil { !model.uiState.value.isLoading }
        // A new owner has no family once loading ends.
        assertNull(model.uiState.value.family)

        model.createFamily("  Home  ")
        // The padded name must be stored trimmed as Home, and the wait also needs the member list
        // loaded.
        awaitUntil { model.uiState.value.family?.name == "Home" && model.uiState.value.members.isNotEmpty() }
        assertEquals("owner", model.uiState.value.members.single().role)

        model.renameFamily(" Den ")
        awaitUntil { model.uiState.value.family?.name == "Den" }
        val firstCode = model.uiState.value.family!!.inviteCode
        model.resetInviteCode()
        // The reset must produce a different code, and the new code is the one the joiner uses.
        awaitUntil { model.uiState.value.family!!.inviteCode != firstCode }
        val code = model.uiState.value.family!!.inviteCode

        // The owner can never leave: refused before any request.
        model.leaveFamily { error("left") }
        assertTrue(model.uiState.value.actionFailed)

        // Someone asks to join with the code; the owner sees the request and the pending count.
        backend.signIn(joiner)
        // The joiner applies with the code and a message, then the owner's session is restored
        // before the refresh.
        runBlocking { repository.applyJoinFamily(code, "hi") }
        backend.signIn(owner)
        model.refresh()
        awaitUntil { model.uiState.value.pendingRequests.isNotEmpty() }
        // The shared store reads 1 after the refresh and 0 after the approval.
        assertEquals(1, pending.familyPendingJoinCount.value)

        model.approveRequest(model.uiState.value.pendingRequests.single().id)
        awaitUntil { model.uiState.value.members.size == 2 }
        assertEquals(0, pending.familyPendingJoinCount.value)

        // A family is dissolved only once the owner is its last member (the server refuses otherwise).
        model.removeMember(model.uiState.value.members.single { it.role != "owner" }.userId)
        awaitUntil { model.uiState.value.members.size == 1 }
        var dissolved = false
        model.dissolveFamily { dissolved = true }
        awaitUntil { dissolved }
        // Dissolving resets the state to a fresh FamilyHomeUiState.
        assertEquals(FamilyHomeUiState(), model.uiState.value)
        assertNull(runBlocking { backend.tokenStore.getFamily() })
    }

    @Test
    fun feedbackNeedsASessionThenListsTheSentThread() {
        // The session store is process-wide: drop a session an earlier test left behind.
        runBlocking { backend.tokenStore.clearSession() }
        val compose = ProfileFeedbackViewModel(repository, backend.tokenStore)
        // 5,000 characters are cut to the 4,000-character limit.
        compose.onBodyChange("x".repeat(5_000))
        assertEquals(4_000, compose.uiState.value.body.length)

        // Blank text sends nothing; without a session the offline notice shows.
        compose.onBodyChange("   ")
        compose.submit("1.0")
        awaitUntil { true }
        assertEquals(ProfileFeedbackNotice.None, compose.uiState.value.notice)
        compose.onBodyChange("The map is empty")
        compose.submit("1.0")
        // Without a session the submit ends with the Offline notice.
        awaitUntil { compose.uiState.value.notice == ProfileFeedbackNotice.Offline }

        backend.signIn()
        // Sends the same body again, now that a session exists.
        compose.submit("1.0")
        awaitUntil { compose.uiState.value.didSucceed }

        val list = ProfileFeedbackListViewModel(repository, backend.tokenStore)
        list.reload()
        awaitUntil { !list.uiState.value.isLoading && list.uiState.value.items.isNotEmpty() }
        assertEquals("The map is empty", list.uiState.value.items.single().body)
    }

    /**
     * Builds WidgetFeedCoordinator from stores on this context, the in-memory database and the
     * shared repository and token store; only the deletion view model uses it.
     */
    private fun widgetFeed(): WidgetFeedCoordinator {
        val store = WidgetFeedStore(context)
        val notifier = WidgetFeedNotifier(context)
        return WidgetFeedCoordinator(
            context, store, WidgetFeedPublisher(store, notifier), notifier, RollingAlbumIdStore(context),
            AlbumMembershipLocalStore(context), AlbumDetailSnapshotStore(context), database, repository,
            backend.tokenStore, NetworkMonitor(context), AlbumLifecycleEventBus(),
        )
    }

    @Test
    fun accountDeletionNeedsTheConfirmWordAndCanBeRevoked() {
        val phone = StandInBackend.freshPhoneDigits()
        backend.signIn(phone)
        val model = AccountDeletionViewModel(repository, widgetFeed())
        var signedOut = false

        // A wrong word is refused at once and nothing is requested.
        model.requestDeletion("delete", expectedWord = "DELETE") { signedOut = true }
        assertEquals(AccountDeletionNotice.ConfirmMismatch, model.uiState.value.notice)
        // The server still reports the account as active.
        assertEquals("active", runBlocking { repository.fetchDeletionStatus() }.state)

        // Grace mode only marks the account for deletion, as the status checks below show.
        model.selectMode(AccountDeletionMode.Grace)
        model.requestDeletion("DELETE", expectedWord = "DELETE") { signedOut = true }
        // The callback records the sign-out, after which the step is Done, submittedImmediate is
        // false and the access token is gone.
        awaitUntil { signedOut }
        assertEquals(AccountDeletionStep.Done, model.uiState.value.step)
        assertFalse(model.uiState.value.submittedImmediate)
        assertNull(runBlocking { backend.tokenStore.getAccessToken() })

        // Signing in again finds the deletion pending; revoking it restores the account.
        backend.signIn(phone)
        // The status reads deletion_pending until cancelAccountDeletion runs, then active again.
        assertEquals("deletion_pending", runBlocking { repository.fetchDeletionStatus() }.state)
        runBlocking { repository.cancelAccountDeletion() }
        assertEquals("active", runBlocking { repository.fetchDeletionStatus() }.state)
    }
}
