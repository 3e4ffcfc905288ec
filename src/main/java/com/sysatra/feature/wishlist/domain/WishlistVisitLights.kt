package com.sysatra.feature.wishlist.domain

/**
 * Counts are stored alongside byPlaceId, not derived from it; possiblyCount defaults to zero.
 */
data class WishlistVisitLights(
    val byPlaceId: Map<String, WishlistPlaceVisit>,
    val visitedCount: Int,
    val possiblyCount: Int = 0,
)
