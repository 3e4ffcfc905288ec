/*
 * Holds one wishlist place search result, pairing candidate places with search hints.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistPlaceSearchOutcome(
    val candidates: List<WishlistAddPlaceCandidate>,
    val hints: List<WishlistPlaceSearchHint>,
) {
    companion object {
        /**
         * Shared result whose candidate and hint lists are both empty.
         */
        val Empty = WishlistPlaceSearchOutcome(candidates = emptyList(), hints = emptyList())
    }
}
