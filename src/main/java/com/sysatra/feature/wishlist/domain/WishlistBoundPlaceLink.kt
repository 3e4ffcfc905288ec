package com.sysatra.feature.wishlist.domain

/**
 * Link from a wishlist item to a bound place, with its stored display name.
 */
data class WishlistBoundPlaceLink(
    val poiKey: String,
    val displayName: String,
    val createdAtMillis: Long,
)
