package com.sysatra.feature.wishlist.domain

/**
 * A locale's default view for the Moments wall: a center point and the span in degrees that the
 * view covers around it.
 */
data class WishlistMomentsAnchor(
    val latitude: Double,
    val longitude: Double,
    val spanDegrees: Double,
)
