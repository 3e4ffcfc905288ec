/*
 * Immutable value holding a cluster id with a manually chosen latitude and longitude.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintManualSelection(
    val clusterId: String,
    val latitude: Double,
    val longitude: Double,
)
