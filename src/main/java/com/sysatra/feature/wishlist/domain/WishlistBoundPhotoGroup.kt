package com.sysatra.feature.wishlist.domain

/** A bound place and the photo asset ids it owns in the browser sequence. */
data class WishlistBoundPhotoGroup(
    val placeId: String,
    val poiId: String,
    val displayName: String,
    val assetIds: List<String>,
)
