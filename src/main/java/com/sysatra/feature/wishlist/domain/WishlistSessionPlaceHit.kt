/*
 * One session asset tied to a named place; coordinates and source key may be null.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistSessionPlaceHit(
    val sessionId: String,
    val assetId: String,
    val placeName: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sourceKey: String? = null,
)
