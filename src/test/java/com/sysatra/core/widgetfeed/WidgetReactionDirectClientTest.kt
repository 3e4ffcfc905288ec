/*
 * Sends widget reactions through WidgetReactionDirectClient, using a WidgetApiSession made from
 * the signed-in backend's access token and base URL. The reactions are then read back through the
 * app's repository, which checks both that the JSON body survives awkward ids and that removal
 * works. The second case passes only if send returns without throwing when nothing is listening.
 */
package com.sysatra.core.widgetfeed

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.StandInBackend
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reactions sent from the widget to the stand-in backend, read back as the app reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetReactionDirectClientTest {
    private val backend = StandInBackend(ApplicationProvider.getApplicationContext())

    @Test
    fun reactionFromTheWidgetReachesTheAlbumAndCanBeTakenBack() = runBlocking {
        backend.signInWithSms(StandInBackend.freshPhoneDigits())
        val album = backend.repository.createMyAlbum("Trip")
        // The access token exists only because of the sign-in above; !! fails the test otherwise.
        val session = WidgetApiSession(backend.tokenStore.getAccessToken()!!, backend.server.baseUrl())
        // Quotes and line breaks in ids must not break the JSON body.
        val photo = "fp \"1\"\n"

        WidgetReactionDirectClient.send(session, album.id, photo, "heart", remove = false)
        assertEquals(
            listOf(photo to "heart"),
            backend.repository.listAlbumReactions(album.id).map { it.fingerprintId to it.presetCode },
        )

        WidgetReactionDirectClient.send(session, album.id, photo, "heart", remove = true)
        assertTrue(backend.repository.listAlbumReactions(album.id).isEmpty())
    }

    @Test
    fun unreachableServerIsSwallowed() {
        // Port 0 binds a free port and use closes it at once, so nothing listens on that port
        // afterwards.
        val closedPort = ServerSocket(0).use { it.localPort }
        WidgetReactionDirectClient.send(
            WidgetApiSession("token", "http://127.0.0.1:$closedPort/v1/"),
            "album-1",
            "fp-1",
            "heart",
            remove = false,
        )
    }
}
