/*
 * Carries a place keyed by sourceKey, with required coordinates; address, distance, type and
 * region fields are nullable.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistAddPlaceCandidate(
    val sourceKey: String,
    val name: String,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val distanceMeters: Int?,
    val type: String?,
    val country: String?,
    val province: String?,
    val city: String?
)
