/*
 * Value that WishlistBoundPhotoSequence.scope builds from one group's display name and asset ids.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistBoundPhotoScope(
    val displayName: String,
    val assetIds: List<String>,
)
