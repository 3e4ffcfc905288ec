package com.sysatra.feature.wishlist.domain

/**
 * Which form a collection's progress totals are phrased in.
 */
enum class WishlistCollectionProgressPhrase {
    All,
    Both,
    VisitedMarked,
    PossiblyMarked,
    Visited,
    Possibly,
    Marked,
}
