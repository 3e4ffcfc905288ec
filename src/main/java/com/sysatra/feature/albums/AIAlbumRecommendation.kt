package com.sysatra.feature.albums

internal data class AIAlbumRecommendation(
    val stableKey: String,
    val copy: AlbumRecommendationCopy,
    val matchingMediaIds: List<Long>,
    val parseDescription: String,
) {
    /**
     * At most four ids, in list order; 10 matches give 4 previews and extraCount 6.
     */
    val previewMediaIds: List<Long>
        get() = matchingMediaIds.take(4)

    /**
     * Read from the copy, not matchingMediaIds, so nothing here keeps the two counts equal.
     */
    val photoCount: Int
        get() = when (copy) {
            is AlbumRecommendationCopy.Place -> copy.photoCount
            is AlbumRecommendationCopy.RecentMonth -> copy.photoCount
        }

    val extraCount: Int
        get() = (matchingMediaIds.size - previewMediaIds.size).coerceAtLeast(0)
}
