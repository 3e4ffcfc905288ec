/*
 * Immutable nearby result row; address may be null and the distance is in whole meters.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintNearbyRow(
    val id: String,
    val name: String,
    val address: String?,
    val distanceMeters: Int,
    val latitude: Double,
    val longitude: Double,
)
