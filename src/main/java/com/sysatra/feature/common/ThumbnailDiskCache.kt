/*
 * Keeps JPEG copies of thumbnails in a subfolder of the app cache directory, each file named by
 * the SHA-256 hex of its cache key. All disk reads, writes, removals and evictions run on one
 * daemon thread, so they happen one at a time in submission order. initialize must run first:
 * until it sets cacheDir, loads return null and stores, removals and evictions do nothing. Reads
 * refresh a file's modification time, and eviction deletes the oldest files once the total size
 * passes a heap-dependent limit.
 */
package com.sysatra.feature.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Bounded on-disk JPEG cache for decoded grid thumbnails. */
object ThumbnailDiskCache {
    private const val SUBDIR = "GridThumbnails"
    private const val JPEG_QUALITY = 80
    private const val FILE_EXTENSION = "jpg"

    /**
     * Volatile because initialize writes it on the caller's thread while the I/O thread reads it.
     */
    @Volatile private var cacheDir: File? = null
    private val ioExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "sysatra-thumbnail-disk-cache").apply { isDaemon = true }
        }

    /**
     * Queues an eviction pass after creating the folder, so files left from earlier runs are
     * trimmed to the current limit.
     */
    fun initialize(context: Context) {
        val dir = File(context.cacheDir, SUBDIR)
        dir.mkdirs()
        cacheDir = dir
        evictIfNeeded()
    }

    /**
     * The disk budget follows the maximum heap size: a 512 MB heap gives 96 MB, a 4096 MB heap 192
     * MB, and 6000 MB or more 256 MB.
     */
    fun diskByteLimit(): Long {
        val maxHeapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L)
        return when {
            maxHeapMb >= 6000L -> 256L * 1024L * 1024L
            maxHeapMb >= 4000L -> 192L * 1024L * 1024L
            else -> 96L * 1024L * 1024L
        }
    }

    /**
     * Combines mediaId, or the uri when mediaId is null, with the square cell size and the content
     * mode; media 42 at 300 px in Fill gives "42_300x300_fill".
     */
    fun cacheKey(
        mediaId: Long?,
        uri: String,
        cellSizePx: Int,
        contentMode: PhotoThumbnailContentMode = PhotoThumbnailContentMode.Fill,
    ): String {
        val modeSuffix =
            when (contentMode) {
                PhotoThumbnailContentMode.Fill -> "fill"
                PhotoThumbnailContentMode.Fit -> "fit"
            }
        val stableId = mediaId?.toString() ?: uri
        return "${stableId}_${cellSizePx}x$cellSizePx" + "_$modeSuffix"
    }

    /**
     * Blocks the calling thread until the I/O thread has run this read, which waits behind any
     * stores or evictions already queued.
     */
    fun loadBitmap(cacheKey: String): Bitmap? {
        return ioExecutor.submit<Bitmap?> {
            loadBitmapFromDisk(cacheKey)
        }.get()
    }

    private fun loadBitmapFromDisk(cacheKey: String): Bitmap? {
        val file = diskFile(cacheKey) ?: return null
        if (!file.exists()) return null
        val bytes =
            runCatching { file.readBytes() }
                .getOrNull()
        // Unreadable or empty entries are dropped from the cache.
        if (bytes == null || bytes.isEmpty()) {
            removeUnlocked(cacheKey)
            return null
        }
        val bitmap =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: run {
                    removeUnlocked(cacheKey)
                    return null
                }
        // Touching the modification time marks the entry as recently used for the eviction order.
        file.setLastModified(System.currentTimeMillis())
        return bitmap
    }

    fun store(
        bitmap: Bitmap,
        cacheKey: String,
    ) {
        ioExecutor.execute {
            storeToDisk(cacheKey, bitmap)
        }
    }

    private fun storeToDisk(
        cacheKey: String,
        bitmap: Bitmap,
    ) {
        val file = diskFile(cacheKey) ?: return
        file.parentFile?.mkdirs()
        // Writing to a .tmp sibling and then renaming keeps readers from seeing a half-written
        // JPEG, and the .tmp extension keeps the file out of eviction's list.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        runCatching {
            val compressed =
                tmp.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                }
            if (!compressed) return@runCatching
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }.onFailure {
            tmp.delete()
        }
    }

    fun remove(cacheKey: String) {
        ioExecutor.execute {
            removeUnlocked(cacheKey)
        }
    }

    fun evictIfNeeded() {
        ioExecutor.execute {
            val dir = cacheDir ?: return@execute
            if (!dir.exists()) return@execute
            val limit = diskByteLimit()
            val files =
                dir.listFiles()
                    ?.filter { it.isFile && it.extension == FILE_EXTENSION }
                    ?: emptyList()
            var totalBytes = 0L
            val entries =
                files.mapNotNull { file ->
                    val len = file.length().toInt()
                    if (len <= 0) return@mapNotNull null
                    totalBytes += len
                    Triple(file, len, file.lastModified())
                }
            if (totalBytes <= limit) return@execute
            // Delete least recently used files until usage drops to 80% of the limit.
            val target = (limit * 4L) / 5L
            // Oldest modification time goes first; with a 96 MB limit, deletion stops once usage
            // is at or below 80,530,636 bytes.
            for ((file, len, _) in entries.sortedBy { it.third }) {
                if (totalBytes <= target) break
                if (file.delete()) {
                    totalBytes -= len
                }
            }
        }
    }

    private fun diskFile(cacheKey: String): File? {
        val dir = cacheDir ?: return null
        val hash =
            MessageDigest.getInstance("SHA-256")
                .digest(cacheKey.toByteArray())
                .joinToString("") { "%02x".format(it) }
        return File(dir, "$hash.$FILE_EXTENSION")
    }

    private fun removeUnlocked(cacheKey: String) {
        diskFile(cacheKey)?.delete()
    }
}
