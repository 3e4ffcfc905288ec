package com.sysatra.feature.common

internal suspend fun MediaStoreAlbumExporter.writeJpegBytesToBucket(
    items: List<MediaStoreAlbumExporter.JpegExportItem>,
    bucketId: String,
    onProgress: (processed: Int, total: Int) -> Unit
): MediaStoreAlbumExporter.BatchResult {
    if (items.isEmpty()) {
        return MediaStoreAlbumExporter.BatchResult()
    }
    // If the bucket cannot be resolved, every item is reported as failed and none is written.
    val bucketWriteContext =
        resolveBucketWriteContext(bucketId)
            ?: return MediaStoreAlbumExporter.BatchResult(failedCount = items.size)
    return writeJpegItems(
        items = items,
        folderRelativePath = bucketWriteContext.relativePath,
        existingDisplayNames = bucketWriteContext.existingDisplayNames,
        onProgress = onProgress
    )
}
