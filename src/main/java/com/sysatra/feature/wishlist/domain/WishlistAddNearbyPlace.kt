/*
 * Holds one nearby place with its distance, paired with a full candidate record.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistAddNearbyPlace(
    val id: String,
    val name: String,
    val address: String?,
    val distanceMeters: Int,
    val identified: WishlistAddPlaceCandidate
)
