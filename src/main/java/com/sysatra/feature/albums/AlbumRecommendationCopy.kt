/*
 * Recommendation copy variants: a named place or a recent month, each with a photo count.
 */
package com.sysatra.feature.albums

sealed class AlbumRecommendationCopy {
    data class Place(val placeName: String, val photoCount: Int) : AlbumRecommendationCopy()
    data class RecentMonth(val photoCount: Int) : AlbumRecommendationCopy()
}
