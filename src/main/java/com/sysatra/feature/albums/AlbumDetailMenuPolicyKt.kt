/*
 * Counts the current user's photos and detects other users' photos; IDs are trimmed, a blank user
 * yields 0 or false, and an empty allPhotos falls back to photos.
 */
package com.sysatra.feature.albums

internal fun AlbumDetailUiState.myContributedPhotoCount(): Int {
    val uid = currentUserId?.trim().orEmpty()
    if (uid.isEmpty()) return 0
    val photoSource = allPhotos.ifEmpty { photos }
    return photoSource.count { it.contributorId.trim() == uid }
}

internal fun AlbumDetailUiState.hasOthersPhotos(): Boolean {
    val uid = currentUserId?.trim().orEmpty()
    if (uid.isEmpty()) return false
    val photoSource = allPhotos.ifEmpty { photos }
    return photoSource.any { photo ->
        val contributor = photo.contributorId.trim()
        // Blank contributor IDs never count as another user's.
        contributor.isNotEmpty() && contributor != uid
    }
}
