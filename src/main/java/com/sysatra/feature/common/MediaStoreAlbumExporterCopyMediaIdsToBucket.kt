package com.sysatra.feature.common

internal suspend fun MediaStoreAlbumExporter.copyMediaIdsToBucket(
    mediaIds: List<Long>,
    bucketId: String,
    onProgress: (processed: Int, total: Int) -> Unit
): MediaStoreAlbumExporter.BatchResult {
    // Empty input returns a default result before any bucket lookup.
    if (mediaIds.isEmpty()) {
        return MediaStoreAlbumExporter.BatchResult()
    }

    // If the bucket cannot be resolved, the whole batch fails: every id counts as failed and
    // nothing is copied.
    val bucketWriteContext =
        resolveBucketWriteContext(bucketId)
            ?: return MediaStoreAlbumExporter.BatchResult(failedCount = mediaIds.size)

    return copyMediaItems(
        mediaIds = mediaIds,
        folderRelativePath = bucketWriteContext.relativePath,
        existingDisplayNames = bucketWriteContext.existingDisplayNames,
        onProgress = onProgress
    )
}
