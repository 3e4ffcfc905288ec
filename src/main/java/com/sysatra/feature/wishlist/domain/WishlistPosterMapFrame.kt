package com.sysatra.feature.wishlist.domain

/**
 * Bounds for the route card as a normalized rectangle.
 */
data class WishlistPosterMapFrame(
    val leftFraction: Float,
    val topFraction: Float,
    val widthFraction: Float,
    val heightFraction: Float,
)
