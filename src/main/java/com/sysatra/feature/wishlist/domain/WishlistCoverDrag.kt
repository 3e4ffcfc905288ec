package com.sysatra.feature.wishlist.domain

/**
 * Thresholds a horizontal drag has to reach before it may move one card.
 */
object WishlistCoverDrag {
    const val MINIMUM_CLAIM_SPEED = 80f
    const val MINIMUM_CLAIM_TRANSLATION = 8f
}
