package com.sysatra.feature.common

internal suspend fun MediaStoreAlbumExporter.findExistingJpegMediaId(
    fingerprintId: String,
    folderName: String,
    isMotionPhoto: Boolean
): Long? {
    // A blank fingerprint returns null without any query.
    if (fingerprintId.isBlank()) {
        return null
    }
    val sanitizedFolderName = SysaTraMediaStorePaths.sanitizeFolderName(folderName)
    // The expected name depends on isMotionPhoto, so one fingerprint maps to a different file per
    // kind.
    val expectedDisplayName =
        cachedDisplayName(
            fingerprintId = fingerprintId,
            isMotionPhoto = isMotionPhoto
        )
    return findMediaIdByDisplayName(sanitizedFolderName, expectedDisplayName)
}
