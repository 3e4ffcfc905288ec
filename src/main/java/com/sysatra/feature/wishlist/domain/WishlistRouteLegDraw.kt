/*
 * Holds one drawable route leg as ordered points, plus a fallback flag.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistRouteLegDraw(
    val points: List<WishlistRouteStop>,
    val fallback: Boolean,
)
