package com.sysatra.feature.shared

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A requester saves an original the photographer uploaded: the app's OriginalDownloadService
 * downloads and decrypts it and writes it to the gallery, after the save consent, through the
 * app's own view models and the stand-in server (the upload is made there directly).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OriginalDownloadAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anUploadedOriginalIsDownloadedAndSavedToTheRequestersGallery() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The device is online, as the download service requires.
        deviceOnline(context)

        val (album, requestId) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_sea"), scope = "single")
        // The photographer approves and uploads the encrypted original.
        backend.signIn(photographer)
        runBlocking {
            backend.repository.respondOriginalRequest(requestId, RespondOriginalRequestBody(action = "approve"))
            backend.repository.uploadOriginal(requestId, "fp_sea", MediaBlobCrypto.encrypt(jpeg, "image/jpeg"))
        }

        backend.signIn(requester)
        assertTheOriginalIsSavedToTheGallery(requestId, album)
        assertEquals("fulfilled", runBlocking { backend.repository.listOriginalRequests("requester") }.requests.single { it.requestId == requestId }.status)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
