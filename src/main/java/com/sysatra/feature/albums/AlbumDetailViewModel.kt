package com.sysatra.feature.albums

/**
 * Falls back to contributorId when hiResUserId is blank after trimming.
 */
fun AlbumDetailPhotoItem.originalRequestTargetUserId(): String {
    return hiResUserId.trim().ifBlank { contributorId.trim() }
}
