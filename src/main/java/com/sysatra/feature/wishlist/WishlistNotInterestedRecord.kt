/*
 * One stored not-interested entry; createdAtMillis orders the records newest first.
 */
package com.sysatra.feature.wishlist

data class WishlistNotInterestedRecord(
    val wishlistId: String,
    val wishlistName: String,
    val createdAtMillis: Long,
)
