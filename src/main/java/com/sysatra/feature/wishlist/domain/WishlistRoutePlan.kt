/*
 * Builds route draw plans for a wishlist and answers the screen's route questions. A plan comes
 * either from a server route DTO, with its polyline legs and summed distance, or from
 * wishlistRouteStraightPlan, which joins the place coordinates with one fallback leg and no
 * distance. Both kinds of plan need at least two stops. wishlistPlaceOnRoute and
 * wishlistRouteStops apply the same rule for which places count. The reorder helpers work on id
 * lists only: wishlistRouteMoved produces the new order, wishlistRouteOrderChanged compares
 * orders, and wishlistRouteOrdinals renumbers the places. No state is shared between calls.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.model.WishlistRouteLegDto
import kotlin.math.roundToInt

const val WISHLIST_ROUTE_BADGE_DIAMETER_DP: Int = 28
const val WISHLIST_ROUTE_FALLBACK_WIDTH_DP: Int = 3
const val WISHLIST_ROUTE_LINE_WIDTH_DP: Int = 4
const val WISHLIST_ROUTE_MIN_STOPS: Int = 2
const val WISHLIST_ROUTE_PHOTO_DIAMETER_DP: Int = 44

fun wishlistRouteShouldShow(
    isRouteEnabled: Boolean,
    plan: WishlistRouteDrawPlan?,
): Boolean = isRouteEnabled && plan != null && plan.stops.size >= WISHLIST_ROUTE_MIN_STOPS

fun wishlistRouteCoverVisible(
    isRouteEnabled: Boolean,
    places: List<WishlistPlaceDto>,
    plan: WishlistRouteDrawPlan?,
): Boolean {
    if (wishlistRouteShouldShow(isRouteEnabled, plan)) return true
    // A null plan still keeps the cover visible if at least two places can be routed, for example
    // three places with one collection. A non-null plan with too few stops hides it.
    if (!isRouteEnabled || plan != null) return false
    return places.count(::wishlistPlaceOnRoute) >= WISHLIST_ROUTE_MIN_STOPS
}

/**
 * Writes one line per place in sortOrder as id:sortOrder:lat:lng:kind, with routeKind first. Only
 * the first point counts, and a place without points leaves both coordinate fields empty.
 */
fun wishlistRouteFingerprint(places: List<WishlistPlaceDto>, routeKind: String): String =
    routeKind + "\n" + places.sortedBy { it.sortOrder }.joinToString("\n") { place ->
        val point = place.points.firstOrNull()
        listOf(
            place.id,
            place.sortOrder.toString(),
            point?.lat?.toString() ?: "",
            point?.lng?.toString() ?: "",
            place.kind,
        ).joinToString(":")
    }

fun wishlistRouteStraightPlan(places: List<WishlistPlaceDto>): WishlistRouteDrawPlan? {
    val stops = wishlistRouteStops(places)
    if (stops.size < WISHLIST_ROUTE_MIN_STOPS) return null
    return WishlistRouteDrawPlan(
        stops = stops,
        legs = listOf(WishlistRouteLegDraw(points = stops, fallback = true)),
        ordinalByPlaceId = stops.associate { it.placeId to it.number },
        distanceMeters = null,
    )
}

fun wishlistRouteDrawPlan(dto: WishlistRouteDto): WishlistRouteDrawPlan? {
    if (dto.stops.size < WISHLIST_ROUTE_MIN_STOPS) return null
    val ordinals = linkedMapOf<String, Int>()
    // Stops are numbered from 1 by their position in the DTO. A repeated placeId keeps its later
    // number in the ordinals map.
    val stops = dto.stops.mapIndexed { index, stop ->
        val number = index + 1
        ordinals[stop.placeId] = number
        WishlistRouteStop(
            placeId = stop.placeId,
            latitude = stop.lat,
            longitude = stop.lng,
            number = number,
        )
    }
    // Legs with fewer than two polyline points are dropped, so the distance can come out null.
    val legs = dto.legs.mapNotNull { leg ->
        wishlistRouteLeg(leg)
    }
    return WishlistRouteDrawPlan(
        stops = stops,
        legs = legs,
        ordinalByPlaceId = ordinals,
        distanceMeters = wishlistRouteDistanceMeters(legs),
    )
}

private fun wishlistRouteLeg(leg: WishlistRouteLegDto): WishlistRouteLegDraw? {
    if (leg.polyline.size < 2) return null
    return WishlistRouteLegDraw(
        points = leg.polyline.mapIndexed { index, point ->
            WishlistRouteStop(
                placeId = "",
                latitude = point.lat,
                longitude = point.lng,
                number = index,
            )
        },
        fallback = leg.fallback,
    )
}

/**
 * Sums the distances between consecutive points across all legs and rounds once at the end. It
 * returns null when no leg has a segment.
 */
private fun wishlistRouteDistanceMeters(legs: List<WishlistRouteLegDraw>): Int? {
    var total = 0.0
    var hasPolyline = false
    legs.forEach { leg ->
        if (leg.points.size < 2) return@forEach
        hasPolyline = true
        leg.points.zipWithNext().forEach { (a, b) ->
            total += distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)
        }
    }
    if (!hasPolyline) return null
    return total.roundToInt()
}

fun wishlistPlaceOnRoute(place: WishlistPlaceDto): Boolean =
    place.kind != "collection" && place.points.isNotEmpty()

/**
 * Numbers only known, routable ids in the given order, so numbers stay contiguous. For example,
 * with [a, b, c] where b is a collection, a gets 1 and c gets 2.
 */
fun wishlistRouteOrdinals(orderedIds: List<String>, places: List<WishlistPlaceDto>): Map<String, Int> {
    val byId = places.associateBy { it.id }
    val ordinals = LinkedHashMap<String, Int>()
    var next = 1
    for (id in orderedIds) {
        val place = byId[id] ?: continue
        if (!wishlistPlaceOnRoute(place)) continue
        ordinals[id] = next++
    }
    return ordinals
}

fun wishlistRouteMoved(ids: List<String>, from: Int, to: Int): List<String> {
    // Out-of-range or equal indices return the same list. Otherwise a copy is made, for example
    // [a, b, c] with 0→2 gives [b, c, a].
    if (from !in ids.indices || to !in ids.indices) return ids
    if (from == to) return ids
    return ids.toMutableList().apply { add(to, removeAt(from)) }
}

fun wishlistRouteOrderChanged(before: List<String>, after: List<String>): Boolean = before != after

fun wishlistRouteSelectionAfterTap(current: String?, tapped: String?): String? =
    when {
        // Tapping the selected place, or nothing, clears the selection.
        tapped != null && tapped != current -> tapped
        else -> null
    }

fun wishlistRouteCanLocate(placeId: String, visibleIds: Set<String>): Boolean =
    placeId in visibleIds

fun wishlistRouteKindLabel(routeKind: String?): WishlistRouteKindLabel? =
    when (routeKind) {
        "walk" -> WishlistRouteKindLabel.Walk
        "drive" -> WishlistRouteKindLabel.Drive
        else -> null
    }
