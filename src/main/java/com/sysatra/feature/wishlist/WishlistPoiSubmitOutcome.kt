package com.sysatra.feature.wishlist

/** Result of sending a place contribution: all saved, part saved, or nothing saved. */
sealed interface WishlistPoiSubmitOutcome {
    data object Saved : WishlistPoiSubmitOutcome
    data class Partial(val message: String) : WishlistPoiSubmitOutcome
    data class Failed(val message: String) : WishlistPoiSubmitOutcome
}
