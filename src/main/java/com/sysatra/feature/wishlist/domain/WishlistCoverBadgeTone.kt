package com.sysatra.feature.wishlist.domain

/**
 * How a cover photo's review state should be presented around the photo itself.
 *
 * An approved cover stays quiet, while anything still waiting on review, or turned back by it,
 * carries a badge.
 */
enum class WishlistCoverBadgeTone {
    /**
     * Only Approved maps to Quiet; see wishlistCoverBadgeTone.
     */
    Quiet,
    Attention,
}
