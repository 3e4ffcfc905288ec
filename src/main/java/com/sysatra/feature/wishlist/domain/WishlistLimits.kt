package com.sysatra.feature.wishlist.domain

/**
 * Shared wishlist text limits, counted in runes.
 */
object WishlistLimits {
    /**
     * These are bounds only. Nothing in this object enforces or truncates text.
     */
    const val NAME_MAX_RUNES: Int = 50
    const val DESCRIPTION_MAX_RUNES: Int = 500
    const val PLACE_NAME_MAX_RUNES: Int = 200
    const val BLURB_MAX_RUNES: Int = 60
}
