/*
 * Runs the repository's encrypted share-image and share-video uploads against StandInBackend's
 * server, then fetches the stored ciphertext and decrypts it with the uploaded package's metadata
 * to prove the bytes survived the trip. A separate BlobUploadClient on a plain OkHttpClient does
 * the reading, so the check does not go through the repository. Each test first signs in with a
 * new phone number and uses a new fingerprint id, so nothing stored by another test gets in the
 * way.
 */
package com.sysatra.core.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.StandInBackend
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Encrypted share uploads through the repository, as the app makes them, to the stand-in backend
 * (which the sysatra.blob.baseUrl property points the upload client at). The stand-in serves a
 * stored blob at blobs/{oss_key}, where the ciphertext is read back and decrypted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlobUploadClientTest {
    /**
     * Each test instance builds its own backend, and the repository comes from it with its
     * session.
     */
    private val backend = StandInBackend(ApplicationProvider.getApplicationContext())
    private val repository = backend.repository
    private val reader = BlobUploadClient(OkHttpClient())

    @Before
    fun signIn() = runBlocking {
        // The property must be set before any upload, so that the upload client sends its blob
        // calls to this backend's server.
        System.setProperty("sysatra.blob.baseUrl", backend.server.baseUrl())
        backend.signInWithSms(StandInBackend.freshPhoneDigits())
    }

    @After
    fun clearBlobHost() {
        // The property is process-wide, so it is cleared to keep later tests from being sent to a
        // server that is gone.
        System.clearProperty("sysatra.blob.baseUrl")
    }

    @Test
    fun shareImageIsStoredEncryptedAndNotUploadedTwice() = runBlocking {
        // A new fingerprint ensures the first probe finds nothing on the server.
        val fingerprintId = "fp-" + StandInBackend.freshPhoneDigits()
        val photo = Random(1).nextBytes(40_000)
        val encrypted = MediaBlobCrypto.encrypt(photo, "image/jpeg")
        // Nothing has been uploaded under this fingerprint yet, so the probe reports it absent.
        assertFalse(repository.probeFamilyShareUploadAlreadyPresent(fingerprintId))

        assertEquals(fingerprintId, repository.uploadEncryptedShareImage(fingerprintId, encrypted))

        val present = repository.probeFamilyShareUploadInit(fingerprintId)
        // After the upload, the init probe says the PUT can be skipped and returns the stored
        // object's key.
        assertTrue(present.shouldSkipPut)
        assertArrayEquals(photo, readBack(present.ossKey, encrypted))
        // A second upload of the same photo is answered from the server's copy.
        val again = MediaBlobCrypto.encrypt(photo, "image/jpeg")
        assertEquals(fingerprintId, repository.uploadEncryptedShareImage(fingerprintId, again))
        assertEquals(present.ossKey, repository.probeFamilyShareUploadInit(fingerprintId).ossKey)
        // The first package's metadata still decrypts the stored blob, which shows the server kept
        // the first upload's ciphertext.
        assertArrayEquals(photo, readBack(present.ossKey, encrypted))
    }

    @Test
    fun largeVideoGoesUpInPartsThatJoinBackInOrder() = runBlocking {
        val fingerprintId = "fp-" + StandInBackend.freshPhoneDigits()
        // Above the stand-in's 8 MiB threshold: two parts of at most 5 MiB.
        val video = Random(2).nextBytes(9 shl 20)
        val encrypted = MediaBlobCrypto.encrypt(video, "video/mp4")

        assertEquals(fingerprintId, repository.uploadEncryptedShareVideo(fingerprintId, encrypted, durationMs = 3_000))

        assertTrue(repository.probeFamilyShareVideoAlreadyPresent(fingerprintId))
        // The init is probed directly with the stored access token to get the key of the object
        // assembled from the parts.
        val init = reader.probeShareUploadInit(
            "me/fingerprints/$fingerprintId/share-video/upload-init",
            backend.tokenStore.getAccessToken()!!,
        )
        assertArrayEquals(video, readBack(init.ossKey, encrypted))
    }

    /**
     * The URL is the server base plus blobs/{ossKey}; the key and nonce material come from the
     * package via metadataFrom.
     */
    private fun readBack(ossKey: String, encrypted: EncryptedBlobPackage): ByteArray =
        reader.downloadAndDecrypt(
            "${backend.server.baseUrl()}blobs/$ossKey",
            MediaBlobCrypto.metadataFrom(encrypted),
        )
}
