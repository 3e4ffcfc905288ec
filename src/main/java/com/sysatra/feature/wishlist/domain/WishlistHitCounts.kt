package com.sysatra.feature.wishlist.domain

/**
 * Home-card wishlist hit counts for one item.
 */
data class WishlistHitCounts(
    val visited: Int = 0,
    val possibly: Int = 0,
) {
    /**
     * Only positive counts make a hit, so a negative count never does.
     */
    val hasHit: Boolean get() = visited > 0 || possibly > 0
}
