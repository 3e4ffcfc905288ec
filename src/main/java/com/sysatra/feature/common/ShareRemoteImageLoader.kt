/*
 * Downloads an image from a URL, decrypts it with MediaBlobCrypto when crypto metadata is given,
 * and caches the plain bytes as a .jpg in the app cache directory, returning the file path.
 * resolvePlainFileUri first checks the disk, then a per-URL failure cooldown, and only then
 * fetches. Fetches are serialized per cache key by a Mutex, with a second disk check inside the
 * lock. cachedPlainFilePath uses the same cacheFile mapping, so it finds files written by the
 * async path.
 */
package com.sysatra.feature.common

import android.content.Context
import android.util.Log
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.network.BlobCryptoMetadata
import com.sysatra.core.network.MediaBlobCrypto
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 从 URL 下载密文，用 crypto 在本地解密为明文 jpg 并缓存到磁盘。
 */
object ShareRemoteImageLoader {
    private const val TAG = "ShareRemoteImage"

    /**
     * Holds one Mutex per cache key, so concurrent resolves of the same key download only once;
     * the finally block removes the entry.
     */
    private val inFlight = ConcurrentHashMap<String, Mutex>()

    private const val CACHE_DIR = "share-media"

    @Volatile
    private var trustedClient: OkHttpClient? = null

    /**
     * Keyed by URL rather than cache key; values are epoch milliseconds until which requests are
     * skipped.
     */
    private val failureUntilMs = ConcurrentHashMap<String, Long>()
    private const val FAILURE_COOLDOWN_MS = 60_000L

    private fun http(context: Context): OkHttpClient {
        // Fast path reads the volatile field without locking; the synchronized block rechecks it
        // so only one client is ever built.
        trustedClient?.let { return it }
        return synchronized(this) {
            trustedClient ?: CdnTrustedOkHttp.client(context).also { trustedClient = it }
        }
    }

    /** 缩略图缓存键：优先使用非空白的 localAssetId，否则使用 fingerprintId。 */
    fun thumbCacheKey(localAssetId: String?, fingerprintId: String): String =
        "share-thumb-${localAssetId?.takeIf { it.isNotBlank() } ?: fingerprintId}"

    /** 封面缓存键；fingerprintId 为 null 或空白时使用 "unknown"。 */
    fun coverCacheKey(fingerprintId: String?): String =
        "share-cover-${fingerprintId?.takeIf { it.isNotBlank() } ?: "unknown"}"

    /**
     * @param crypto 为 null 时不解密，直接使用下载内容
     */
    suspend fun resolvePlainFileUri(
        context: Context,
        url: String,
        crypto: BlobCryptoDto?,
        stableCacheKey: String,
    ): String? = withContext(Dispatchers.IO) {
        // A blank key falls back to the URL, which cacheFile then sanitizes into a file name.
        val key = stableCacheKey.ifBlank { url }
        val outFile = cacheFile(context, key)
        if (outFile.exists() && outFile.length() > 0L) {
            return@withContext outFile.absolutePath
        }

        // 403/404/410 之后在冷却期内不再请求同一 URL
        val neg = failureUntilMs[url] ?: 0L
        if (System.currentTimeMillis() < neg) {
            Log.d(TAG, "neg-cache HIT key=$key")
            return@withContext null
        }

        Log.d(TAG, "resolve start key=$key crypto=${crypto != null} urlTail=${url.takeLast(64)}")

        // Kotlin's ConcurrentMap.getOrPut uses putIfAbsent, so racing callers end up with the same
        // Mutex instance.
        val mutex = inFlight.getOrPut(key) { Mutex() }
        mutex.withLock {
            // Rechecked under the lock because an earlier holder may have written the file while
            // this call waited.
            if (outFile.exists() && outFile.length() > 0L) {
                Log.d(TAG, "disk hit key=$key bytes=${outFile.length()}")
                return@withContext outFile.absolutePath
            }
            try {
                val request = Request.Builder().url(url).get().build()
                http(context).newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val code = response.code
                        Log.e(TAG, "http fail key=$key status=$code")
                        // Only these statuses start the cooldown; other failures, such as 5xx or
                        // exceptions, retry on the next call.
                        if (code == 403 || code == 404 || code == 410) {
                            failureUntilMs[url] = System.currentTimeMillis() + FAILURE_COOLDOWN_MS
                        }
                        return@withContext null
                    }
                    val cipherBytes =
                        response.body?.bytes() ?: run {
                            Log.e(TAG, "empty body key=$key")
                            return@withContext null
                        }
                    Log.d(TAG, "downloaded key=$key cipherBytes=${cipherBytes.size}")

                    val plain =
                        if (crypto != null) {
                            try {
                                MediaBlobCrypto.decrypt(cipherBytes, crypto.toNetworkMetadata())
                            } catch (e: Exception) {
                                Log.e(TAG, "decrypt fail key=$key bytes=${cipherBytes.size}: ${e.message}", e)
                                return@withContext null
                            }
                        } else {
                            cipherBytes
                        }
                    Log.d(TAG, "plain ready key=$key bytes=${plain.size}")

                    // The temp file sits in the same directory and is renamed, so a reader never
                    // sees a partly written jpg; if the rename fails, the bytes are written
                    // directly.
                    val tmp = File.createTempFile(outFile.name, ".tmp", outFile.parentFile)
                    tmp.writeBytes(plain)
                    if (tmp.renameTo(outFile).not()) {
                        outFile.writeBytes(plain)
                        tmp.delete()
                    }
                    outFile.absolutePath
                }
            } catch (e: Exception) {
                Log.e(TAG, "request fail key=$key: ${e.message}", e)
                null
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this mutex,
                // so a newer mutex for the key is left in place.
                inFlight.remove(key, mutex)
            }
        }
    }

    /**
     * 同步查找已落盘的明文文件；不存在或为空时返回 null。
     */
    fun cachedPlainFilePath(context: Context, stableCacheKey: String): String? {
        val file = cacheFile(context, stableCacheKey)
        return file.takeIf { it.exists() && it.length() > 0L }?.absolutePath
    }

    private fun cacheFile(context: Context, stableCacheKey: String): File {
        val dir = File(context.cacheDir, CACHE_DIR)
        dir.mkdirs()
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, "share-thumb-a/b:1" gives "share-thumb-a_b_1.jpg".
        val safe = stableCacheKey.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "${safe}.jpg")
    }
}

/**
 * Copies the DTO fields one by one into the metadata type that MediaBlobCrypto.decrypt accepts.
 */
fun BlobCryptoDto.toNetworkMetadata(): BlobCryptoMetadata =
    BlobCryptoMetadata(
        dekWrapped = dekWrapped,
        nonce = nonce,
        tag = tag,
        mimeType = mimeType,
        plaintextSizeBytes = plaintextSizeBytes,
    )
