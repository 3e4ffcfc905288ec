/*
 * Immutable map stop: a cluster id, its ordinal Int, and its coordinates.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintMapStop(
    val clusterId: String,
    val ordinal: Int,
    val latitude: Double,
    val longitude: Double,
)
