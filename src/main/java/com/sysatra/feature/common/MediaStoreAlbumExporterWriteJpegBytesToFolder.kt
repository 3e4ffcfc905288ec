package com.sysatra.feature.common

internal suspend fun MediaStoreAlbumExporter.writeJpegBytesToFolder(
    items: List<MediaStoreAlbumExporter.JpegExportItem>,
    folderName: String,
    onProgress: (processed: Int, total: Int) -> Unit
): MediaStoreAlbumExporter.BatchResult {
    if (items.isEmpty()) {
        return MediaStoreAlbumExporter.BatchResult()
    }
    // Path and name lookup both use the sanitized folder name, so they cannot disagree.
    val sanitizedFolderName = SysaTraMediaStorePaths.sanitizeFolderName(folderName)
    val folderRelativePath = SysaTraMediaStorePaths.albumRelativePath(sanitizedFolderName)
    val existingDisplayNames = loadExistingDisplayNames(sanitizedFolderName).toMutableSet()
    return writeJpegItems(
        items = items,
        folderRelativePath = folderRelativePath,
        existingDisplayNames = existingDisplayNames,
        onProgress = onProgress
    )
}
