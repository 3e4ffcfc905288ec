/*
 * Holds nearby places as WishlistNearbyPlace and farther ones as plain WishlistPlaceDto.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

data class WishlistNearbyBuckets(
    val nearby: List<WishlistNearbyPlace>,
    val farther: List<WishlistPlaceDto>,
)
