package com.sysatra.feature.wishlist.domain

/**
 * A wishlist item's confirmed bound place.
 */
data class WishlistBoundPlace(
    val poiKey: String,
    val displayName: String,
    val confirmedAtMillis: Long,
)
