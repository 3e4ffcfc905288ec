package com.sysatra.feature.common

internal suspend fun MediaStoreAlbumExporter.copyMediaIdsToFolder(
    mediaIds: List<Long>,
    folderName: String,
    onProgress: (processed: Int, total: Int) -> Unit
): MediaStoreAlbumExporter.BatchResult {
    if (mediaIds.isEmpty()) {
        return MediaStoreAlbumExporter.BatchResult()
    }

    // The same sanitized name feeds both the target path and the existing-name lookup, so they
    // refer to the same folder.
    val sanitizedFolderName = SysaTraMediaStorePaths.sanitizeFolderName(folderName)
    val folderRelativePath = SysaTraMediaStorePaths.albumRelativePath(sanitizedFolderName)
    // Copied into a mutable set before being handed to the copy step.
    val existingDisplayNames = loadExistingDisplayNames(sanitizedFolderName).toMutableSet()

    return copyMediaItems(
        mediaIds = mediaIds,
        folderRelativePath = folderRelativePath,
        existingDisplayNames = existingDisplayNames,
        onProgress = onProgress
    )
}
