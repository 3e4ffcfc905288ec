/*
 * Keeps original media bytes in the app cache directory, in files named by the SHA-256 hex of each
 * fingerprint id, with an injected index mapping ids to the stored paths of primary files. The
 * store method writes a primary file and then records its path, while has and readBytes look up
 * that path and check the bytes. Live-motion videos and their expectation markers skip the index
 * and are found only by their derived file names. Storing a video deletes its marker, and every
 * method that touches files does that work on the IO dispatcher.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.graphics.BitmapFactory
import com.sysatra.feature.common.OriginalMediaKind
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class OriginalImageCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val index: OriginalImageCacheIndex,
) {
    suspend fun has(fingerprintId: String): Boolean = withContext(Dispatchers.IO) {
        if (fingerprintId.isBlank()) return@withContext false
        val path = index.pathFor(fingerprintId) ?: return@withContext false
        val file = File(path)
        // Validating means reading the whole file, so this check costs a full read, and unlike
        // readBytes it leaves a stale index entry in place.
        file.isFile && file.length() > 0L && isValidOriginalFile(file)
    }

    /**
     * Answers from the index alone, so no file on disk is checked here.
     */
    suspend fun cachedAmong(fingerprintIds: Collection<String>): Set<String> =
        index.cachedAmong(fingerprintIds)

    suspend fun readBytes(fingerprintId: String): ByteArray? = withContext(Dispatchers.IO) {
        val path = index.pathFor(fingerprintId) ?: return@withContext null
        val file = File(path)
        if (!file.isFile) {
            // A missing file drops only the index entry, since there is nothing left to delete.
            index.remove(fingerprintId)
            return@withContext null
        }
        val data = runCatching { file.readBytes() }.getOrNull()
        if (data == null || !isValidOriginalData(data)) {
            // Unreadable or invalid bytes go through remove, which deletes the file as well as the
            // index entry.
            remove(fingerprintId)
            return@withContext null
        }
        data
    }

    suspend fun store(fingerprintId: String, data: ByteArray): Unit = withContext(Dispatchers.IO) {
        if (fingerprintId.isBlank()) return@withContext
        // Rejected data returns silently, so callers cannot tell a skipped store from a written
        // one.
        if (!isValidOriginalData(data)) return@withContext
        val target = diskFile(fingerprintId)
        target.parentFile?.mkdirs()
        target.writeBytes(data)
        // The path is recorded only after writeBytes returns, so a write that throws leaves the
        // index unchanged.
        index.remember(fingerprintId, target.absolutePath)
    }

    suspend fun hasLiveMotion(fingerprintId: String): Boolean = withContext(Dispatchers.IO) {
        val file = liveMotionFile(fingerprintId)
        file.isFile &&
            file.length() > 0L &&
            isValidVideoData(file.readBytes())
    }

    suspend fun readLiveMotion(fingerprintId: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = liveMotionFile(fingerprintId)
        if (!file.isFile) return@withContext null
        val data = runCatching { file.readBytes() }.getOrNull()
        if (data == null || !isValidVideoData(data)) {
            runCatching { file.delete() }
            return@withContext null
        }
        data
    }

    suspend fun storeLiveMotion(fingerprintId: String, data: ByteArray): Unit = withContext(Dispatchers.IO) {
        if (fingerprintId.isBlank()) return@withContext
        if (!isValidVideoData(data)) return@withContext
        val target = liveMotionFile(fingerprintId)
        target.parentFile?.mkdirs()
        target.writeBytes(data)
        // Once the real video exists, the marker is no longer needed, and expectsLiveMotion falls
        // back to hasLiveMotion.
        liveExpectedFile(fingerprintId).delete()
    }

    suspend fun markLiveMotionExpected(fingerprintId: String) = withContext(Dispatchers.IO) {
        if (fingerprintId.isBlank()) return@withContext
        val marker = liveExpectedFile(fingerprintId)
        marker.parentFile?.mkdirs()
        // Only the marker's existence is ever checked, and its content is never read.
        marker.writeText("1")
    }

    suspend fun expectsLiveMotion(fingerprintId: String): Boolean = withContext(Dispatchers.IO) {
        // A video stored without a marker still counts, because either condition is enough.
        liveExpectedFile(fingerprintId).isFile || hasLiveMotion(fingerprintId)
    }

    /**
     * Clears only the primary file and its index entry, leaving live-motion and marker files on
     * disk.
     */
    suspend fun remove(fingerprintId: String): Unit = withContext(Dispatchers.IO) {
        val path = index.pathFor(fingerprintId)
        if (path != null) {
            runCatching { File(path).delete() }
        }
        index.remove(fingerprintId)
    }

    private fun diskFile(fingerprintId: String): File {
        val folder = File(context.cacheDir, CacheLayout.subdirectory)
        // Store always writes to this derived path, while reads use whatever path the index
        // recorded.
        return File(folder, "${sha256Hex(fingerprintId)}${CacheLayout.fileExtension}")
    }

    private fun liveMotionFile(fingerprintId: String): File {
        val folder = File(context.cacheDir, CacheLayout.subdirectory)
        return File(folder, "${sha256Hex(fingerprintId)}${CacheLayout.liveMotionExtension}")
    }

    private fun liveExpectedFile(fingerprintId: String): File {
        val folder = File(context.cacheDir, CacheLayout.subdirectory)
        return File(folder, "${sha256Hex(fingerprintId)}${CacheLayout.liveExpectedExtension}")
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so the 32-byte hash gives a
        // 64-character name.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun isValidOriginalFile(file: File): Boolean {
        val data = runCatching { file.readBytes() }.getOrNull() ?: return false
        return isValidOriginalData(data)
    }

    private object CacheLayout {
        const val subdirectory = "original_images"
        const val fileExtension = ".bin"
        const val liveMotionExtension = ".live.mov"
        const val liveExpectedExtension = ".live.expect"
    }

    private object Validation {
        const val minBytes = 12
    }

    companion object {
        /** Returns true for platform-decodable image bytes with positive dimensions. */
        fun isValidImageData(data: ByteArray): Boolean {
            // Inputs shorter than 12 bytes are rejected before any decode is tried.
            if (data.size < Validation.minBytes) return false
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads just the header, and on failure the output dimensions
            // stay negative.
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
            return options.outWidth > 0 && options.outHeight > 0
        }

        fun isValidVideoData(data: ByteArray): Boolean = OriginalMediaKind.isValidVideoData(data)
        fun isValidOriginalData(data: ByteArray, mimeType: String? = null): Boolean =
            OriginalMediaKind.isValidOriginalData(data, mimeType)
    }
}
