package com.sysatra.core.widgetfeed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Builds an album's widget feed: decodes each thumbnail source, writes it to
 * disk as a JPEG, then writes the manifest, prunes stale thumbnails of the
 * album and pokes widget providers.
 */
@Singleton
class WidgetFeedPublisher @Inject constructor(
    private val store: WidgetFeedStore,
    private val notifier: WidgetFeedNotifier,
) {
    fun wipePublishedFeedDataAndNotify() {
        store.wipePublishedFeedData()
        notifier.notifyWidgets()
    }

    /**
     * Publishes the newest photos for an album and notifies widgets. Returns the
     * photo count actually written to the manifest.
     *
     * Takes the newest 30 candidates by `addedAt` descending; a candidate whose
     * thumbnail fails to decode or write is skipped. When no photo can be
     * written and a non-empty manifest is already stored, that manifest is kept
     * and its entry count returned.
     */
    fun publish(
        albumId: String,
        albumName: String,
        albumKind: WidgetAlbumKind,
        candidates: List<WidgetFeedCandidate>,
    ): Int {
        // Sorting is stable, so candidates with equal addedAt keep their input order before the
        // cut to 30.
        val newestFirst = candidates
            .sortedByDescending { it.addedAt }
            .take(30)

        // With no candidates and no stored non-empty manifest, this falls through and writes an
        // empty manifest, which also prunes every thumbnail of the album.
        if (newestFirst.isEmpty()) {
            // Keep the last published feed instead of replacing it with an empty one.
            val backup = store.peekManifest(albumId)
            if (backup != null && backup.entries.isNotEmpty()) {
                notifier.notifyWidgets()
                return backup.entries.size
            }
        }

        val thumbnailDir = store.thumbnailDir()
        val entries = mutableListOf<WidgetFeedEntry>()
        val keptFileNames = mutableSetOf<String>()
        for (candidate in newestFirst) {
            // The name depends only on album and fingerprint, so republishing a photo overwrites
            // its old file in place.
            val fileName = thumbnailFileName(albumId, candidate.fingerprintId)
            val outFile = File(thumbnailDir, fileName)
            // Any decode or write exception marks only this candidate as not written; the loop
            // continues.
            val written = runCatching {
                val bitmap = decodeThumbnail(candidate.source) ?: return@runCatching false
                writeJpeg(bitmap, outFile)
                bitmap.recycle()
                true
            }.getOrDefault(false)
            if (written) {
                keptFileNames += fileName
                entries += WidgetFeedEntry(
                    fingerprintId = candidate.fingerprintId,
                    thumbnailRelativePath = fileName,
                    addedAt = candidate.addedAt,
                    deepLink = WidgetDeepLink.photo(albumId, candidate.fingerprintId),
                    contributor = candidate.contributor,
                    latestReactions = candidate.latestReactions,
                )
            }
        }

        // Candidates existed but none could be written; the previous feed stays in place rather
        // than being replaced by an empty one.
        if (entries.isEmpty()) {
            val backup = store.peekManifest(albumId)
            if (backup != null && backup.entries.isNotEmpty()) {
                notifier.notifyWidgets()
                return backup.entries.size
            }
        }

        // lastUpdatedAt is epoch seconds with a fraction, e.g. 1500 ms gives 1.5.
        val manifest = WidgetFeedManifest(
            albumId = albumId,
            albumName = albumName,
            albumKind = albumKind,
            lastUpdatedAt = System.currentTimeMillis() / 1000.0,
            deepLink = WidgetDeepLink.album(albumId),
            entries = entries,
        )
        store.writeManifest(manifest)
        // Pruning runs only after the manifest write, so a manifest write that throws leaves the
        // old thumbnails on disk.
        pruneOrphanThumbnails(albumId, keptFileNames, thumbnailDir)
        notifier.notifyWidgets()
        return entries.size
    }

    /** Decodes to an upright, aspect-preserving bitmap whose long edge is at
     *  most 1146 px. */
    private fun decodeThumbnail(source: WidgetThumbnailSource): Bitmap? {
        val imageBytes = when (source) {
            is WidgetThumbnailSource.FilePath -> {
                val file = File(source.path)
                if (!file.exists()) return null
                file.readBytes()
            }
            is WidgetThumbnailSource.ImageBytes -> source.bytes
        }
        if (imageBytes.isEmpty()) return null

        // Decode just the bounds first so the real decode can downsample by
        // power-of-two (saves memory + time).
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the bounds cannot be read, outWidth and outHeight stay negative and sampleSize
        // returns 1.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, bounds)

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 1146)
        }
        val decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)
            ?: return null

        val oriented = applyExif(decoded, imageBytes)
        val w = oriented.width
        val h = oriented.height
        if (w > 0 && h > 0) {
            val maxDim = maxOf(w, h)
            if (maxDim > 1146) {
                // Scale down so the long edge is 1146 px, preserving aspect ratio.
                val scale = 1146f / maxDim
                // The floor of 1 covers extreme aspect ratios: 10000x5 scales by 0.1146, giving a
                // height of 0.57, which truncates to 0 and becomes 1.
                val targetWidth = (w * scale).toInt().coerceAtLeast(1)
                val targetHeight = (h * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(oriented, targetWidth, targetHeight, /*filter*/ true)
                // The old bitmap is recycled only when a new one was actually returned.
                if (scaled !== oriented) oriented.recycle()
                return scaled
            }
        }
        return oriented
    }

    private fun sampleSize(width: Int, height: Int, longEdgeTarget: Int): Int {
        val maxDim = maxOf(width, height)
        var sample = 1
        // This doubles while the halved long edge still reaches the target, so the decoded edge
        // never drops below it. For 4000 px: 2000 ≥ 1146 gives 2, 1000 < 1146 stops, and 2000 px
        // is later scaled to 1146.
        while (maxDim / (sample * 2) >= longEdgeTarget) sample *= 2
        return sample.coerceAtLeast(1)
    }

    /** Applies the EXIF orientation tag so sideways photos render upright. */
    private fun applyExif(bitmap: Bitmap, imageBytes: ByteArray): Bitmap {
        // Unreadable EXIF counts as normal orientation. Flip and transpose values are left
        // unrotated.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(imageBytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(rotation) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    private fun writeJpeg(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
    }

    private fun thumbnailFileName(albumId: String, fingerprintId: String): String =
        "${albumId}_$fingerprintId.jpg"

    /** Removes JPEGs for this album that are no longer in the feed. */
    private fun pruneOrphanThumbnails(albumId: String, keeping: Set<String>, dir: File) {
        val prefix = "${albumId}_"
        // listFiles returns null when the directory is missing or unreadable; nothing is pruned
        // then.
        dir.listFiles()?.forEach { file ->
            if (file.name.startsWith(prefix) && file.name !in keeping) file.delete()
        }
    }
}
