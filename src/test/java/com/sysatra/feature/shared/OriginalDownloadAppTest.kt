package com.sysatra.feature.shared

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.SocialDeliveryTest
import com.sysatra.feature.timeline.awaitOnMain
import java.io.ByteArrayOutputStream
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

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

    private fun signIn(phone: String): String = runBlocking {
        backend.signInWithSms(phone)
        backend.tokenStore.getUserId()!!
    }

    @Test
    fun anUploadedOriginalIsDownloadedAndSavedToTheRequestersGallery() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The device is online, as the download service requires.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }

        val photographerId = signIn(photographer)
        val (album, requestId) = runBlocking {
            val album = backend.repository.createMyAlbum(title = "海边", visibility = "shared")
            val invite = backend.repository.createAlbumInvite(album.id)
            signIn(requester)
            backend.repository.acceptAlbumInvite(invite.token)
            album.id to backend.repository.createOriginalRequest(
                CreateOriginalRequestBody(albumId = album.id, scope = "single", photoIds = listOf("fp_sea"), photographerId = photographerId),
            ).requestId
        }
        // The photographer approves and uploads the encrypted original.
        signIn(photographer)
        runBlocking {
            backend.repository.respondOriginalRequest(requestId, RespondOriginalRequestBody(action = "approve"))
            backend.repository.uploadOriginal(requestId, "fp_sea", MediaBlobCrypto.encrypt(jpeg, "image/jpeg"))
        }

        signIn(requester)
        val media = Robolectric.setupContentProvider(SocialDeliveryTest.FakeMediaStore::class.java, MediaStore.AUTHORITY)
        for (row in 1..4) {
            shadowOf(context.contentResolver).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.toString()), Supplier { media.output(row) },
            )
        }
        val requesterInbox = appViewModel(SharedAlbumsViewModel::class.java)
        val consent = appViewModel(SaveableOriginalsBannerViewModel::class.java).consentCoordinator
        requesterInbox.openInbox()
        val sent = awaitOnMain(requesterInbox.uiState, "the available request") { s -> s.inboxSent.find { it.requestId == requestId && it.status == "available" } }
        assertEquals(album, sent.albumId)

        requesterInbox.saveSentOriginalsToPhotos(requestId)
        awaitOnMain(consent.showSheet, "the save consent sheet") { it.takeIf { shown -> shown } }
        consent.save(autoSave = false)
        awaitOnMain(requesterInbox.uiState, "saved toast") { s -> s.toast?.takeIf { it == SharedToast.Res(OriginalRequestCopy.saveToPhotosSuccessRes()) } }
        val written = media.written.values.single().toByteArray()
        assertTrue(written.size > 100)
        // The gallery copy is the photographer's JPEG.
        assertEquals(0xFF.toByte(), written[0])
        assertEquals(0xD8.toByte(), written[1])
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
