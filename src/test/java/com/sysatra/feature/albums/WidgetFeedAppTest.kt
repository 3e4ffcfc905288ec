package com.sysatra.feature.albums

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.sysatra.app.people.runAppWorker
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.widgetfeed.WidgetFeedStore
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
        runBlocking { AuthTokenStore(context).clearSession() }
        deviceOnline(context)
    }

    @Test
    fun theRefreshListsAFriendsRollingAlbumForTheWidgetAndSignedOutListsNone() {
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        val friend = runBlocking {
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            val rolling = backend.repository.createMyAlbum(title = "滚动相册", visibility = "friends", type = "rolling")
            val token = backend.repository.createAlbumInvite(rolling.id).token
            backend.signInWithSms(memberPhone)
            backend.repository.acceptAlbumInvite(token)
            rolling
        }
        val store = WidgetFeedStore(context)

        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        val rollingId = store.rollingAlbumId()
        // The own rolling feed comes first, then the rolling albums friends share.
        assertEquals(listOf(rollingId, friend.id), store.readAlbumIndex(rollingId).albums.map { it.albumId })

        runBlocking { AuthTokenStore(context).clearSession() }
        assertEquals(ListenableWorker.Result.success(), runAppWorker(WidgetFeedRefreshWorker::class.java))
        assertEquals(listOf(rollingId), store.readAlbumIndex(rollingId).albums.map { it.albumId })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
