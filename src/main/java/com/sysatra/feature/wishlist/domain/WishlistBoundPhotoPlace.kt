/*
 * Immutable value pairing a place's ids and display name with its asset ids.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistBoundPhotoPlace(
    val placeId: String,
    val poiId: String,
    val displayName: String,
    val assetIds: List<String>,
)
