/*
 * Copies a set of album photos into a MediaStore destination from two sources: device media
 * referenced by id, and original bytes held in a local cache. export first asks the cache which
 * fingerprints it holds, then lets AlbumExportPartition split the inputs, and checks read
 * permission only when device media is involved. Device media is copied first, then cached items
 * are read and split into videos, written one at a time, and JPEGs, written as one batch. Progress
 * is reported against a single running total across these stages, and the merged batch results
 * become the returned summary.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.SysaTraMediaStorePaths
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.common.OriginalMediaKind
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.shared.OriginalImageCache
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AlbumExportService @Inject constructor(
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
    private val permissionManager: PhotoLibraryPermissionManager,
    private val originalImageCache: OriginalImageCache,
) {
    /**
     * Runs on the IO dispatcher, so onProgress is invoked there. An exception thrown by either
     * helper propagates out and ends the export, so later stages are not attempted.
     */
    suspend fun export(
        photos: List<AlbumExportPartition.PhotoInput>,
        target: AlbumExportTarget,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): AlbumExportSummary = withContext(Dispatchers.IO) {
        // Blank fingerprints are dropped before the lookup, so only non-blank ids can appear in
        // cachedIdSet.
        val cachedIdSet = originalImageCache.cachedAmong(photos.map { it.fingerprintId }.filter { it.isNotBlank() })
        val partition = AlbumExportPartition.partition(photos, cachedIdSet)
        // Read access is required only when device media is present, so an export made up solely
        // of cached items proceeds without it.
        if (partition.localMediaIds.isNotEmpty() && !permissionManager.hasUsableReadAccess()) {
            throw AlbumExportPermissionException()
        }
        val total = partition.localMediaIds.size + partition.cachedFingerprintIds.size

        var progressDone = 0
        val localResult = if (partition.localMediaIds.isEmpty()) {
            MediaStoreAlbumExporter.BatchResult()
        } else {
            exportLocalMedia(partition.localMediaIds, target) { done, _ ->
                progressDone = done
                onProgress(progressDone, total)
            }
        }
        // The count is reset to the number of local ids, whatever the exporter last reported, so
        // cached items count on from there. For example, with 5 local ids the first cached video
        // reports 6.
        progressDone = partition.localMediaIds.size

        var cachedJpegResult = MediaStoreAlbumExporter.BatchResult()
        val cachedJpegItems = mutableListOf<MediaStoreAlbumExporter.JpegExportItem>()
        var cachedVideoResult = MediaStoreAlbumExporter.BatchResult()
        // Cached videos are written by folder name, so for ExistingBucket the bucket's display
        // name is used as that folder.
        val folderFallback = when (target) {
            is AlbumExportTarget.AutoFolder -> target.folderName
            is AlbumExportTarget.CustomFolder -> target.folderName
            is AlbumExportTarget.ExistingBucket -> target.displayName
        }
        partition.cachedFingerprintIds.forEach { id ->
            val bytes = originalImageCache.readBytes(id) ?: return@forEach
            if (OriginalMediaKind.kind(bytes) == OriginalMediaKind.Video) {
                val uri = mediaStoreAlbumExporter.writeVideoReturningMediaId(id, bytes, folderFallback)
                // A null return counts as Failed and any other as Added, so cached videos never
                // add to alreadyExists.
                val outcome = if (uri != null) MediaStoreAlbumExporter.ItemOutcome.Added else MediaStoreAlbumExporter.ItemOutcome.Failed
                cachedVideoResult = cachedVideoResult.plus(outcome)
                progressDone++
                onProgress(progressDone, total)
            } else {
                cachedJpegItems.add(MediaStoreAlbumExporter.JpegExportItem(id, bytes))
            }
        }

        if (cachedJpegItems.isNotEmpty()) {
            // Progress continues after the local items and cached videos. For example, with 5 local
            // items and 3 JPEGs, the calls report 6, 7 and 8 against the total.
            val jpegOffset = progressDone
            cachedJpegResult = exportCachedJpegs(cachedJpegItems, target) { done, _ ->
                onProgress(jpegOffset + done, total)
            }
        }
        // Sums the counts of the three stages; a stage that did not run contributes an empty
        // BatchResult.
        val combined = localResult.plus(cachedJpegResult).plus(cachedVideoResult)
        AlbumExportSummary(
            added = combined.added,
            alreadyExists = combined.alreadyExists,
            needsOriginal = partition.needsOriginalCount,
            failed = combined.failed,
            targetFolderName = target.displayName,
        )
    }

    /**
     * AutoFolder and CustomFolder both copy into their folderName, while ExistingBucket copies by
     * bucket id; the exporter's progress callback is passed straight through.
     */
    private suspend fun exportLocalMedia(
        mediaIds: List<Long>,
        target: AlbumExportTarget,
        onProgress: (done: Int, total: Int) -> Unit,
    ): MediaStoreAlbumExporter.BatchResult {
        val result = when (target) {
            is AlbumExportTarget.AutoFolder -> mediaStoreAlbumExporter.copyMediaIdsToFolder(
                mediaIds = mediaIds,
                folderName = target.folderName,
                onProgress = onProgress,
            )

            is AlbumExportTarget.CustomFolder -> mediaStoreAlbumExporter.copyMediaIdsToFolder(
                mediaIds = mediaIds,
                folderName = target.folderName,
                onProgress = onProgress,
            )

            is AlbumExportTarget.ExistingBucket -> mediaStoreAlbumExporter.copyMediaIdsToBucket(
                mediaIds = mediaIds,
                bucketId = target.bucketId,
                onProgress = onProgress,
            )
        }
        // Only total failure throws. For example, with 3 ids, 3 failures throw, while 2 failures
        // are returned as counts. An empty list never throws.
        if (result.failed == mediaIds.size && mediaIds.isNotEmpty()) {
            throw AlbumExportBucketUnavailableException()
        }
        return result
    }

    private suspend fun exportCachedJpegs(
        items: List<MediaStoreAlbumExporter.JpegExportItem>,
        target: AlbumExportTarget,
        onProgress: (done: Int, total: Int) -> Unit,
    ): MediaStoreAlbumExporter.BatchResult {
        // Routes JPEG bytes by target in the same way as exportLocalMedia does for media ids.
        val result = when (target) {
            is AlbumExportTarget.AutoFolder -> mediaStoreAlbumExporter.writeJpegBytesToFolder(
                items = items,
                folderName = target.folderName,
                onProgress = onProgress,
            )

            is AlbumExportTarget.CustomFolder -> mediaStoreAlbumExporter.writeJpegBytesToFolder(
                items = items,
                folderName = target.folderName,
                onProgress = onProgress,
            )

            is AlbumExportTarget.ExistingBucket -> mediaStoreAlbumExporter.writeJpegBytesToBucket(
                items = items,
                bucketId = target.bucketId,
                onProgress = onProgress,
            )
        }
        // Same all-failed rule as for local media.
        if (result.failed == items.size && items.isNotEmpty()) {
            throw AlbumExportBucketUnavailableException()
        }
        return result
    }

    /**
     * Delegates to sanitizeFolderName; export does not call this itself.
     */
    fun autoFolderName(albumTitle: String): String =
        SysaTraMediaStorePaths.sanitizeFolderName(albumTitle)
}
