/*
 * Describes one pin by place id and coordinates, with an optional asset and number.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistMomentsPin(
    val poiId: String,
    val latitude: Double,
    val longitude: Double,
    val assetId: String?,
    val number: Int?,
)
