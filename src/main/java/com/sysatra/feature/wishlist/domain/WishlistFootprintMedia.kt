/*
 * Immutable media descriptor: id, video flag, and a duration in seconds as Double.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintMedia(
    val id: String,
    val isVideo: Boolean,
    val durationSeconds: Double,
)
