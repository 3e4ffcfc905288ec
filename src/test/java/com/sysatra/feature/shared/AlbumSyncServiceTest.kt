package com.sysatra.feature.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.auth.StandInBackend
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline album changes flushed by the app's AlbumSyncService (what AlbumSyncWorker runs) to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AlbumSyncServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    private val sync = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).albumSyncService()

    private fun setOnline(online: Boolean) = setDeviceOnline(context, online)

    private suspend fun signIn(): String {
        backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
        // Without a family the user's id scopes the queues.
        return backend.tokenStore.getUserId()!!
    }

    private suspend fun titlesOnServer() = backend.repository.listMyAlbums().map { it.title }

    @After
    fun onlineAgain() = setOnline(true)

    @Test
    fun anAlbumCreatedOfflineWaitsForTheNetworkThenReachesTheServerOnce() = runBlocking {
        val scope = signIn()
        setOnline(false)
        sync.enqueueOfflineCreate(scope, "火车上的相册", "family", "user", localOnly = false)

        sync.flushAllPending()
        assertFalse(sync.canScheduleFlush())
        assertEquals(emptyList<String>(), titlesOnServer())

        setOnline(true)
        assertTrue(sync.hasPendingFlushWork())
        sync.flushAllPending()
        sync.flushAllPending()
        assertEquals(listOf("火车上的相册"), titlesOnServer())
        assertFalse(sync.hasPendingFlushWork())
    }

    @Test
    fun aQueuedDeleteLeavesTheQueueWhenDoneOrAlreadyGoneAndStaysWhenRefused() = runBlocking {
        setOnline(true)
        signIn()
        val othersAlbum = backend.repository.createAlbum("别人的相册")
        val scope = signIn()
        val mine = backend.repository.createAlbum("要删的相册")

        sync.enqueueOfflineDelete(mine.id, scope)
        sync.enqueueOfflineDelete("no-such-album", scope)
        sync.flushAllPending()
        assertEquals(emptyList<String>(), titlesOnServer())
        assertFalse(sync.hasPendingFlushWork())

        // The server refuses to delete another user's album: the delete stays queued for later.
        sync.enqueueOfflineDelete(othersAlbum.id, scope)
        sync.flushAllPending()
        assertTrue(sync.hasPendingFlushWork())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
