package com.sysatra.feature.wishlist.domain

/**
 * lat and lng may be null independently; poiId is the only argument with a default.
 */
data class WishlistPlaceSubmission(
    val sourceKey: String,
    val displayName: String,
    val category: String,
    val country: String,
    val province: String,
    val city: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val blurb: String,
    val scope: String,
    val cityQid: String,
    val poiId: String = "",
)
