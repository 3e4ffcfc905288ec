/*
 * Bundles top, mid and bottom tone values with a hue shift.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistCoverTone(
    val top: Float,
    val mid: Float,
    val bottom: Float,
    val hueShift: Float,
)
