/*
 * Groups route stops, drawable legs, stop ordinals by place id and an optional distance in meters.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistRouteDrawPlan(
    val stops: List<WishlistRouteStop>,
    val legs: List<WishlistRouteLegDraw>,
    val ordinalByPlaceId: Map<String, Int>,
    val distanceMeters: Int?,
)
