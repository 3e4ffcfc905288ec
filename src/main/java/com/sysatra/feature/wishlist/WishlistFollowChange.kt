/*
 * Records one wishlist's new follow state, keyed by its id.
 */
package com.sysatra.feature.wishlist

data class WishlistFollowChange(val wishlistId: String, val isFollowing: Boolean)
