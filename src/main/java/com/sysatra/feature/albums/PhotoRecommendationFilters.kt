/*
 * Decides whether a photo should be dropped as a recommendation candidate for one album.
 */
package com.sysatra.feature.albums

object PhotoRecommendationFilters {
    fun shouldExcludeCandidate(
        state: PhotoRecommendationState?,
        albumId: String,
        profileDismissedForPhoto: Boolean,
        activeBatchId: String? = null,
    ): Boolean {
        if (state != null && state.inAlbumIds.contains(albumId)) return true
        // A dismissed batch only counts when a batch id is passed; otherwise the profile flag
        // alone decides.
        if (activeBatchId != null && state != null && state.dismissedBatchIds.contains(activeBatchId)) return true
        return profileDismissedForPhoto
    }
}
