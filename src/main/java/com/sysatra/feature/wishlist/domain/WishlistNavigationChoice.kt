/*
 * Pairs a map provider with whether it was the last one used.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistNavigationChoice(
    val provider: WishlistMapProvider,
    val lastUsed: Boolean,
)
