package com.sysatra.feature.wishlist.domain

/** Result of releasing a drag on the deck. */
sealed interface WishlistPhotoDeckDragOutcome {
    data object None : WishlistPhotoDeckDragOutcome
    /**
     * Holds the swipe direction the released drag resolved to.
     */
    data class Swipe(val swipe: WishlistPhotoSwipe) : WishlistPhotoDeckDragOutcome
    data object Dismiss : WishlistPhotoDeckDragOutcome
}
