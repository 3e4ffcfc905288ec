package com.sysatra.feature.wishlist.domain

/** A place on the poster, with optional coordinates. */
data class WishlistPosterPlace(
    val poiId: String,
    val name: String,
    val scope: String,
    val cityQid: String,
    val kind: String,
    val sourceIndex: Int,
    val latitude: Double?,
    val longitude: Double?,
)
