package com.sysatra.feature.wishlist.domain

/**
 * Progress shown on wishlist cards: either a visited-out-of-total fraction
 * or a count of possible matches.
 */
sealed interface WishlistCardProgress {
    /**
     * Holds raw counts; e.g. 3 of 5 visited is VisitedFraction(3, 5).
     */
    data class VisitedFraction(val visited: Int, val total: Int) : WishlistCardProgress
    data class Possibly(val count: Int) : WishlistCardProgress
}
