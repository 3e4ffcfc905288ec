package com.sysatra.feature.wishlist.domain

/**
 * For stops, number is a 1-based ordinal. For polyline points, placeId is empty and number starts
 * at 0.
 */
data class WishlistRouteStop(
    val placeId: String,
    val latitude: Double,
    val longitude: Double,
    val number: Int,
)
