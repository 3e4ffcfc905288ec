/*
 * Turns a shared-album download token into a playable local file: videoFileUri runs on the IO
 * dispatcher under one mutex, scans the cache folder once, returns an existing file on a hit, and
 * otherwise redeems the token with the user's access token, downloads and decrypts the bytes and
 * writes them to the cache. A size index in insertion order tracks each cached file, and after
 * every new write the least recently used files are deleted until at most 10 files and 320 MiB
 * remain.
 */
package com.sysatra.feature.common

import android.content.Context
import android.net.Uri
import android.util.Log
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.network.BlobUploadClient
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Downloads shared-album videos and decrypts them to the app cache for playback. */
@Singleton
class ShareVideoDownloadService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val blobUploadClient: BlobUploadClient,
    private val tokenStore: AuthTokenStore,
) {
    /**
     * Guards the index, the byte total and diskScanned; every method ending in Locked must run
     * while it is held.
     */
    private val mutex = Mutex()
    /**
     * Keyed by cache file name; files left on disk by an earlier run are added, oldest first, on
     * the first call.
     */
    private val cachedBytesByFingerprint = LinkedHashMap<String, Long>()
    private var cachedBytes = 0L
    private var diskScanned = false

    fun hasCachedFile(fingerprintId: String): Boolean {
        val file = cacheFile(fingerprintId)
        return file.isFile && file.length() > 0
    }

    /** Download + decrypt the video; returns a playable `file://` URI, or null on failure. Cached per fingerprint. */
    suspend fun videoFileUri(
        fingerprintId: String,
        downloadToken: String,
        crypto: BlobCryptoDto,
    ): Uri? = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadFromDiskLocked()
            val file = cacheFile(fingerprintId)
            // A hit is remembered again, which moves it to the end of the order so it is evicted
            // last.
            if (file.isFile && file.length() > 0) {
                rememberCachedLocked(file.nameWithoutExtension, file.length())
                return@withContext Uri.fromFile(file)
            }
            // With no usable access token, null is returned before any network call.
            val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return@withContext null
            // Any exception from redeeming or downloading is logged and turned into null, and
            // nothing is written.
            val bytes = runCatching {
                val redeemed = blobUploadClient.redeemDownloadUrl(downloadToken, token)
                blobUploadClient.downloadAndDecrypt(redeemed, crypto.toNetworkMetadata())
            }.onFailure { Log.e(TAG, "share video download failed fp=$fingerprintId", it) }.getOrNull()
                ?: return@withContext null
            if (bytes.isEmpty()) return@withContext null
            // The bytes go to a sibling .tmp file first and are renamed into place; if the rename
            // fails, they are written straight to the final file and the .tmp file is removed.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) {
                file.writeBytes(bytes)
                tmp.delete()
            }
            // The key is the sanitized name, the same form loadFromDiskLocked uses, so
            // cacheFile(key) during eviction finds this file again.
            rememberCachedLocked(file.nameWithoutExtension, file.length())
            evictIfNeededLocked()
            Uri.fromFile(file)
        }
    }

    /**
     * Removing first undoes the old size and moves the key to the end; remembering 5 and then 7
     * bytes for one key leaves 7 in the total.
     */
    private fun rememberCachedLocked(fingerprintId: String, bytes: Long) {
        cachedBytesByFingerprint.remove(fingerprintId)?.let { cachedBytes -= it }
        cachedBytesByFingerprint[fingerprintId] = bytes
        cachedBytes += bytes
    }

    private fun loadFromDiskLocked() {
        if (diskScanned) return
        diskScanned = true
        // Files are added oldest modified first, so older leftovers are evicted first.
        File(context.cacheDir, CACHE_DIR)
            .listFiles { f -> f.isFile && f.name.endsWith(".mp4") }
            ?.sortedBy { it.lastModified() }
            ?.forEach { rememberCachedLocked(it.nameWithoutExtension, it.length()) }
    }

    private fun evictIfNeededLocked() {
        if (cachedBytes <= MAX_TOTAL_BYTES && cachedBytesByFingerprint.size <= MAX_CACHED_SEGMENTS) return
        // Keys are deleted least recently remembered first until both limits hold; the entry just
        // added is kept.
        val oldest = cachedBytesByFingerprint.keys.toList().dropLast(1)
        // With 11 files under the byte cap, only the first key is deleted before the check breaks
        // the loop.
        for (key in oldest) {
            if (cachedBytes <= MAX_TOTAL_BYTES && cachedBytesByFingerprint.size <= MAX_CACHED_SEGMENTS) break
            val file = cacheFile(key)
            file.delete()
            cachedBytesByFingerprint.remove(key)?.let { cachedBytes -= it }
        }
    }

    private fun cacheFile(fingerprintId: String): File {
        val dir = File(context.cacheDir, CACHE_DIR)
        dir.mkdirs()
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a/b:c" maps to a_b_c.mp4.
        val safe = fingerprintId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "$safe.mp4")
    }

    companion object {
        private const val TAG = "ShareVideoDownload"
        private const val CACHE_DIR = "share-video-cache"
        private const val MAX_CACHED_SEGMENT_BYTES = 32L * 1024L * 1024L

        private const val MAX_CACHED_SEGMENTS = 10
        private const val MAX_TOTAL_BYTES = 320L * 1024L * 1024L

        /**
         * Gets the singleton through the Hilt entry point for code that cannot take constructor
         * injection.
         */
        fun from(context: Context): ShareVideoDownloadService =
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                ShareVideoDownloadEntryPoint::class.java,
            ).shareVideoDownloadService()
    }
}
