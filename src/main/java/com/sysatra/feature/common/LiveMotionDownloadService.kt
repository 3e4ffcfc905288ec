/*
 * Downloads, decrypts and caches video segments as .mov files in the app cache directory, keyed by
 * a fingerprint id, and keeps the cache within a byte limit and a count limit. videoFileUri is the
 * main path: under one mutex it scans the disk once, returns a cached file if one exists, and
 * otherwise resolves a URL, downloads and decrypts the data, checks it for an ftyp box, writes it
 * and records its size. Sizes are kept in an insertion-ordered map, which also sets the order of
 * eviction. hasCachedFile and cachedFileUri check the disk directly, without the lock or the size
 * map.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class LiveMotionDownloadService @Inject constructor(
  @ApplicationContext private val context: Context,
  private val blobUploadClient: BlobUploadClient,
  private val tokenStore: AuthTokenStore,
) {
  companion object {
    private const val TAG = "LiveMotionDownload"
    private const val CACHE_DIR = "live-motion-cache"
    /**
     * 200 MiB, which is 209,715,200 bytes.
     */
    private const val MAX_TOTAL_BYTES = 200L * 1024 * 1024
    private const val MAX_CACHED_SEGMENTS = 12

    /**
     * Lets code outside Hilt injection get the instance through the application's Hilt entry
     * point.
     */
    fun from(context: Context): LiveMotionDownloadService =
      EntryPointAccessors.fromApplication(
        context.applicationContext,
        LiveMotionDownloadEntryPoint::class.java,
      ).liveMotionDownloadService()

    // Checks for the "ftyp" box type at bytes 4..7 of an ISO media file.
    fun hasFtyp(data: ByteArray): Boolean =
      data.size >= 8 &&
        data[4] == 'f'.code.toByte() &&
        data[5] == 't'.code.toByte() &&
        data[6] == 'y'.code.toByte() &&
        data[7] == 'p'.code.toByte()
  }

  private val mutex = Mutex()
  /**
   * Insertion order doubles as eviction order: the first key is evicted first. cachedBytes must
   * always equal the sum of these values.
   */
  private val cachedBytesByFingerprint = LinkedHashMap<String, Long>()
  private var cachedBytes = 0L
  private var diskScanned = false

  fun hasCachedFile(fingerprintId: String): Boolean {
    val file = cacheFile(fingerprintId)
    return file.isFile && file.length() > 0L
  }

  fun cachedFileUri(fingerprintId: String): Uri? {
    val file = cacheFile(fingerprintId)
    return if (file.isFile && file.length() > 0L) Uri.fromFile(file) else null
  }

  suspend fun videoFileUri(
    fingerprintId: String,
    downloadUrl: String?,
    downloadToken: String?,
    crypto: BlobCryptoDto,
  ): Uri? = withContext(Dispatchers.IO) {
    // Lookup, download and write all happen under the lock. Two concurrent calls for the same
    // fingerprint therefore download it only once: the second call finds the file the first one
    // wrote.
    mutex.withLock {
      loadFromDiskLocked()
      val cache = cacheFile(fingerprintId)
      if (cache.isFile && cache.length() > 0L) {
        // Removing and re-inserting the entry moves it to the end of the map, so a cache hit makes
        // this entry the last to be evicted.
        rememberCachedLocked(cache.nameWithoutExtension, cache.length())
        return@withContext Uri.fromFile(cache)
      }

      val data = runCatching {
        val resolvedUrl = resolveDownloadUrl(downloadUrl, downloadToken)
        blobUploadClient.downloadAndDecrypt(resolvedUrl, crypto.toNetworkMetadata())
      }.onFailure {
        Log.e(TAG, "live motion download failed fp=$fingerprintId", it)
      }.getOrNull()

      // A failed download, empty data or data without an ftyp box returns null and writes nothing.
      if (data == null || data.isEmpty() || !hasFtyp(data)) {
        return@withContext null
      }

      // Write to a temp file first; fall back to a direct write if the rename fails.
      val tmp = File(cache.parentFile, "${cache.name}.tmp")
      tmp.writeBytes(data)
      if (!tmp.renameTo(cache)) {
        cache.writeBytes(data)
        tmp.delete()
      }
      rememberCachedLocked(cache.nameWithoutExtension, cache.length())
      evictIfNeededLocked()
      Uri.fromFile(cache)
    }
  }

  /**
   * An explicit URL wins. Otherwise the token is redeemed with the stored access token. Any
   * exception thrown here is caught and logged by the runCatching in videoFileUri.
   */
  private suspend fun resolveDownloadUrl(downloadUrl: String?, downloadToken: String?): String {
    if (!downloadUrl.isNullOrBlank()) return downloadUrl
    if (downloadToken.isNullOrBlank()) throw IllegalArgumentException("missing live motion url/token")
    val accessToken = tokenStore.getAccessToken()
    if (accessToken.isNullOrBlank()) throw IllegalStateException("missing auth token")
    return blobUploadClient.redeemDownloadUrl(downloadToken, accessToken)
  }

  private fun rememberCachedLocked(fingerprintId: String, bytes: Long) {
    // Subtracting the old size first avoids double counting. For example, replacing a 5 MB entry
    // with 7 MB moves the total by +2 MB.
    cachedBytesByFingerprint.remove(fingerprintId)?.let { cachedBytes -= it }
    cachedBytesByFingerprint[fingerprintId] = bytes
    cachedBytes += bytes
  }

  private fun loadFromDiskLocked() {
    // The disk is scanned once per instance. Files are sorted by modification time, so the oldest
    // enter the map first and are evicted first.
    if (diskScanned) return
    diskScanned = true
    File(context.cacheDir, CACHE_DIR)
      .listFiles { f -> f.isFile && f.name.endsWith(".mov") }
      ?.sortedBy { it.lastModified() }
      ?.forEach { rememberCachedLocked(it.nameWithoutExtension, it.length()) }
  }

  private fun evictIfNeededLocked() {
    if (cachedBytes <= MAX_TOTAL_BYTES && cachedBytesByFingerprint.size <= MAX_CACHED_SEGMENTS) return
    val keys = cachedBytesByFingerprint.keys.toList()
    for (key in keys) {
      // For example, 13 entries of 10 MB each exceed the count limit, so one removal brings the
      // count to 12 and the loop stops.
      if (cachedBytes <= MAX_TOTAL_BYTES && cachedBytesByFingerprint.size <= MAX_CACHED_SEGMENTS) return
      cacheFile(key).delete()
      cachedBytesByFingerprint.remove(key)?.let { cachedBytes -= it }
    }
  }

  private fun cacheFile(fingerprintId: String): File {
    val dir = File(context.cacheDir, CACHE_DIR)
    dir.mkdirs()
    // Any other character becomes an underscore, so "a/b:c" maps to a_b_c.mov.
    val safeName = fingerprintId.replace(Regex("""[^A-Za-z0-9._-]"""), "_")
    return File(dir, "$safeName.mov")
  }
}
