package com.sysatra.feature.wishlist.domain

/** A map marker at [point], marked as visited or not. */
data class WishlistPosterMapPin(
    val point: WishlistPosterPoint,
    val visited: Boolean,
    val poiId: String = "",
    val assetId: String? = null,
)
