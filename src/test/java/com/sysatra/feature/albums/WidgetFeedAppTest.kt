/*
 * Runs WidgetFeedRefreshWorker through runAppWorker against StubServer and reads what it leaves in
 * WidgetFeedStore. The first test uses two accounts. The first account creates a friends rolling
 * album and an invite, and the second account accepts it. A refresh as the second account lists
 * its own rolling feed, then the friend's album. After sign-out, only its own feed is listed. The
 * second test queues a widget reaction. The worker holds it while signed out and sends it on the
 * next signed-in run. Every worker run is expected to return success, signed in or not.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.sysatra.app.people.runAppWorker
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.core.widgetfeed.WidgetReactionRecord
import com.sysatra.core.widgetfeed.WidgetReactionTime
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The widget feed's hourly refresh, through the app's HiltWorkerFactory against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WidgetFeedAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    @Before
    fun online() {
        // Each test starts with no session and with deviceOnline applied to the context.
        runBlocking { AuthTokenStore(context).clearSession() }
        deviceOnline(context)
    }

    @Test
    fun theRefreshListsAFriendsRollingAlbumForTheWidgetAndSignedOutListsNone() {
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        // friend holds the rolling album created by the first account, not by the member.
        val friend = runBlocking {
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            // A rolling album with friends visibility, which is the kind the widget index lists
            // from friends.
            val rolling = backend.repository.createMyAlbum(title = "滚动相册", visibility = "friends", type = "rolling")
            val token = backend.repository.createAlbumInvite(rolling.id).token
            // Signing in again replaces the tokens, so the accept call and the later worker run
            // act as the member.
            backend.signInWithSms(memberPhone)
            backend.repository.acceptAlbumInvite(token)
            rolling
        }
        val store = WidgetFeedStore(context)

        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        // The id of this device's own rolling feed, which is listed first.
        val rollingId = store.rollingAlbumId()
        // The own rolling feed comes first, then the rolling albums friends share.
        assertEquals(listOf(rollingId, friend.id), store.readAlbumIndex(rollingId).albums.map { it.albumId })

        // With no session, the refresh still succeeds, but the friend's album drops out of the
        // index.
        runBlocking { AuthTokenStore(context).clearSession() }
        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        assertEquals(listOf(rollingId), store.readAlbumIndex(rollingId).albums.map { it.albumId })
    }

    @Test
    fun aWidgetReactionDrainedWhileSignedOutIsSentOnTheNextSignedInRefresh() {
        val phone = "+86" + StandInBackend.freshPhoneDigits()
        val album = runBlocking {
            backend.signInWithSms(phone)
            // The album is created by the account that will later read its reactions from the
            // server.
            backend.repository.createMyAlbum(title = "旅行", visibility = "friends").also { album ->
                // This device holds a photo of the album and knows it is shared with friends.
                AlbumMembershipLocalStore(context).applyAdds(album.id, listOf("1"))
                // Saving the snapshot gives the device the album's friends visibility locally,
                // alongside the membership of photo 1.
                AlbumDetailSnapshotStore(context).save(album)
            }
        }
        val store = WidgetFeedStore(context)
        // A heart reaction on album fingerprint fp-1, stamped with the current epoch seconds,
        // waits in the outbox.
        store.appendReactionToOutbox(WidgetReactionRecord(album.id, "fp-1", "heart", WidgetReactionTime.nowEpochSeconds()))

        // Signed out, the refresh cannot send the tap; signed in again, the next refresh does.
        runBlocking { AuthTokenStore(context).clearSession() }
        // A signed-out run still reports success and leaves the reaction queued.
        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        runBlocking { backend.signInWithSms(phone) }
        // The same phone signs back in as the same account, so this run sends the queued reaction.
        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        val onServer = runBlocking { backend.repository.listAlbumReactions(album.id) }
        // Exactly one reaction is on the server, so the tap was neither lost while signed out nor
        // sent twice.
        assertEquals(listOf("fp-1" to "heart"), onServer.map { it.fingerprintId to it.presetCode })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
