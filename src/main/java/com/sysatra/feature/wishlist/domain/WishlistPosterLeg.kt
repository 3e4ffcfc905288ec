package com.sysatra.feature.wishlist.domain

/** A route leg through [points]. */
data class WishlistPosterLeg(
    val points: List<WishlistPosterPoint>,
    val fallback: Boolean,
)
