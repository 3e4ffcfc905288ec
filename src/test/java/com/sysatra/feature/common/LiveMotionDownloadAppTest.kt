package com.sysatra.feature.common

import android.content.Context
import androidx.core.net.toFile
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.EncryptedBlobPackage
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.auth.StandInBackend
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Motion parts of shared live photos, fetched by the app's own service (Hilt) from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class LiveMotionDownloadAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    /** Uploads [bytes] as the live motion of a fresh fingerprint; gives its id, URL and crypto. */
    private fun uploaded(bytes: ByteArray): Triple<String, String, BlobCryptoDto> = runBlocking {
        // Fresh digits give every upload its own fingerprint id, so cache entries from different
        // uploads stay apart.
        val fingerprintId = "fp:" + StandInBackend.freshPhoneDigits()
        val encrypted: EncryptedBlobPackage = MediaBlobCrypto.encrypt(bytes, "video/quicktime")
        backend.repository.uploadEncryptedLiveMotion(fingerprintId, encrypted)
        // Only the ossKey of the init response is used, to form a URL under the server's blobs/
        // path; the !! on the access token means a session must already be signed in.
        val init = BlobUploadClient(OkHttpClient()).probeShareUploadInit(
            "me/fingerprints/$fingerprintId/live-motion/upload-init",
            backend.tokenStore.getAccessToken()!!,
        )
        // The DTO carries the wrapped key, nonce, tag, MIME type and plaintext size taken from the
        // encrypted package.
        val meta = MediaBlobCrypto.metadataFrom(encrypted)
        Triple(
            fingerprintId,
            "${backend.server.baseUrl()}blobs/${init.ossKey}",
            BlobCryptoDto(meta.dekWrapped, meta.nonce, meta.tag, meta.mimeType, meta.plaintextSizeBytes),
        )
    }

    @Test
    fun aMotionClipIsDecryptedIntoTheCacheAndServedFromThereAfter() = runBlocking {
        backend.signInWithSms(StandInBackend.freshPhoneDigits())
        val service = LiveMotionDownloadService.from(context)
        // The clip opens with a 24-byte box size and the ftyp box type naming the QuickTime brand,
        // then 4,000 bytes from a seeded Random(3), for 4,012 bytes in all; the same seed gives
        // the same bytes on every run.
        val clip = byteArrayOf(0, 0, 0, 24) + "ftypqt  ".toByteArray() + Random(3).nextBytes(4_000)
        val (fingerprintId, url, crypto) = uploaded(clip)

        // The first call downloads from url, decrypts with crypto and writes the clip to the
        // cache, returning a file URI whose bytes must equal the plaintext.
        val uri = service.videoFileUri(fingerprintId, url, null, crypto)!!
        assertArrayEquals(clip, uri.toFile().readBytes())
        assertTrue(service.hasCachedFile(fingerprintId))
        // Cached: no URL or token is needed any more.
        assertArrayEquals(clip, service.videoFileUri(fingerprintId, null, null, crypto)!!.toFile().readBytes())

        // Bytes that are not a video are not kept.
        val (otherId, otherUrl, otherCrypto) = uploaded(Random(4).nextBytes(4_000))
        assertNull(service.videoFileUri(otherId, otherUrl, null, otherCrypto))
        assertFalse(service.hasCachedFile(otherId))
        // cachedFileUri also finds nothing, so the rejected clip left no cache entry behind.
        assertNull(service.cachedFileUri(otherId))
    }

    @Test
    fun aTokenNeedsASignedInUser() = runBlocking {
        // Clearing the session leaves the service with no signed-in user.
        AuthTokenStore(context).clearSession()
        val service = LiveMotionDownloadService.from(context)
        // Only three values are given; the other DTO parameters take their defaults.
        val crypto = BlobCryptoDto("d", "n", "t")

        assertNull(service.videoFileUri("fp-none", null, "token-1", crypto))
        assertNull(service.videoFileUri("fp-none", null, null, crypto))
        assertFalse(service.hasCachedFile("fp-none"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // @BeforeClass with @JvmStatic runs this once as a static method, before any test in
            // the class.
            StandInBackend.serverForApp()
        }
    }
}
