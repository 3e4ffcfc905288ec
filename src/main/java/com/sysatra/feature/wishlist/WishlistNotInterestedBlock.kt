/*
 * Names the wishlist of the latest block, offered for an undo prompt.
 */
package com.sysatra.feature.wishlist

data class WishlistNotInterestedBlock(
    val wishlistId: String,
    val wishlistName: String,
)
