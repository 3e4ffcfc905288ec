/*
 * Groups asset ids under one display name; coordinates and source key default to null.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistSessionPlaceSummary(
    val displayName: String,
    val assetIds: List<String>,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sourceKey: String? = null,
)
