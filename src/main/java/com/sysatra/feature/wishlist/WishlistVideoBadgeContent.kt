package com.sysatra.feature.wishlist

/**
 * Chooses what WishlistThumbVideoBadge draws for a video still.
 */
enum class WishlistVideoBadgeContent {
    /** Camera glyph. */
    Glyph,

    /** Duration, or camera glyph when no duration is available. */
    Duration,
}
