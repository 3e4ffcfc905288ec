package com.sysatra.feature.wishlist.domain

/**
 * Private to this file, so nothing outside it can use these tiers.
 */
private enum class WishlistDisplayTier {
    PhotoBound,
    PossiblyVisited,
    ManualMarked,
    Rest,
}
