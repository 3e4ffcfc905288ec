/*
 * Describes one media item lacking location, with capture time and video flag.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintUnlocatedAsset(
    val id: String,
    val takenAtMillis: Long,
    val isVideo: Boolean,
    val durationSeconds: Double,
)
