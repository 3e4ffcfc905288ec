package com.sysatra.feature.wishlist.domain

/**
 * How one photo card sits inside the deck: its page distance from the current card, its
 * horizontal offset and its rotation.
 */
data class WishlistCoverCard(
    val pageDelta: Int,
    val offsetX: Float,
    val rotationDegrees: Float,
)
