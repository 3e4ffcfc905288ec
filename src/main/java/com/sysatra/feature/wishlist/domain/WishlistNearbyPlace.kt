/*
 * Pairs a wishlist place with a distance measured in meters.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

data class WishlistNearbyPlace(
    val place: WishlistPlaceDto,
    val meters: Double,
)
