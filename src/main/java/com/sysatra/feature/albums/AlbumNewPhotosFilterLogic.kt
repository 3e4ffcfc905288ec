/*
 * Narrows album photos to the new ones and works out which fingerprint ids the new-photos banner
 * counts. None of the three functions keeps any state.
 */
package com.sysatra.feature.albums

object AlbumNewPhotosFilterLogic {
    fun apply(
        photos: List<AlbumDetailPhotoItem>,
        showNewPhotosOnly: Boolean,
        fingerprintIds: Set<String>,
        localAssetIds: Set<String> = emptySet(),
    ): List<AlbumDetailPhotoItem> {
        // An empty fingerprint set returns the list unchanged, even when localAssetIds has
        // entries.
        if (!showNewPhotosOnly || fingerprintIds.isEmpty()) return photos
        // The sort key is addedAtMillis when it is positive, otherwise dateTakenMillis. For
        // example, added 0 and taken 500 sorts by 500.
        return photos
            .filter { photo ->
                photo.fingerprintId in fingerprintIds ||
                    photo.localAssetId?.let { it.isNotBlank() && it in localAssetIds } == true
            }
            .map { it.copy(isUnseenNew = true) }
            .sortedByDescending { it.addedAtMillis.takeIf { value -> value > 0L } ?: it.dateTakenMillis }
    }

    /**
     * Pending ids drop out unless they are already in the album. For example, unseen {a,b,c},
     * pending {b,c} and in-album {c} give {a,c}.
     */
    fun bannerFingerprintIds(
        unseenFingerprintIds: Set<String>,
        pendingConfirmationFingerprintIds: Set<String>,
        inAlbumFingerprintIds: Set<String>,
    ): Set<String> = unseenFingerprintIds - (pendingConfirmationFingerprintIds - inAlbumFingerprintIds)

    fun bannerCount(
        unseenFingerprintIds: Set<String>,
        pendingConfirmationFingerprintIds: Set<String>,
        inAlbumFingerprintIds: Set<String>,
    ): Int = bannerFingerprintIds(unseenFingerprintIds, pendingConfirmationFingerprintIds, inAlbumFingerprintIds).size
}
