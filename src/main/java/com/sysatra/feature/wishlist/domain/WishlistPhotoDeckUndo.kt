package com.sysatra.feature.wishlist.domain

/** One dismissal the deck can undo. */
data class WishlistPhotoDeckUndo(
    val id: String,
    val effect: WishlistPhotoDeckEffect,
    val restoreIds: Set<String>,
)
