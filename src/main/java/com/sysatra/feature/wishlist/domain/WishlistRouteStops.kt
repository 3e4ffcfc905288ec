/*
 * Turns places into numbered route stops from each place's first point, skipping collections and
 * places without points.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

fun wishlistRouteStops(places: List<WishlistPlaceDto>): List<WishlistRouteStop> {
    val stops = mutableListOf<WishlistRouteStop>()
    places
        .filter { it.kind != "collection" }
        .forEachIndexed { _, place ->
            val point = place.points.firstOrNull() ?: return@forEachIndexed
            stops.add(
                WishlistRouteStop(
                    placeId = place.id,
                    latitude = point.lat,
                    longitude = point.lng,
                    number = stops.size + 1,
                ),
            )
        }
    return stops
}
