/*
 * Holds a wishlist id and a pending flag; two keys are equal only when both values match.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistModerationWatchKey(
    val wishlistId: String,
    val pending: Boolean,
)
