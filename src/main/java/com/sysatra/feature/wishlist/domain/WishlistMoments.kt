package com.sysatra.feature.wishlist.domain

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Region-scale default view for the given language. Null when the language has none.
 */
fun wishlistMomentsLocaleAnchor(language: String): WishlistMomentsAnchor? {
    // The root locale keeps lowercasing independent of the device locale. The prefix match also
    // accepts tags like "zh-TW".
    val lower = language.lowercase(Locale.ROOT)
    return when {
        lower.startsWith("zh") -> WishlistMomentsAnchor(35.0, 105.0, spanDegrees = 52.0)
        lower.startsWith("ja") -> WishlistMomentsAnchor(36.5, 138.0, spanDegrees = 20.0)
        lower.startsWith("ko") -> WishlistMomentsAnchor(36.5, 128.0, spanDegrees = 12.0)
        else -> null
    }
}

/**
 * Returns the pin diameter in the same coordinate space as [anchors]: 90% of the median
 * nearest-neighbour distance, clamped between [minimum] and [preferred].
 */
fun wishlistMomentsPinDiameter(
    anchors: List<Pair<Float, Float>>,
    preferred: Float,
    minimum: Float,
): Float {
    // With one anchor or none there is no neighbour distance, so the preferred size is used.
    if (anchors.size <= 1) return preferred
    // Identity comparison excludes only the anchor itself, so a second pair at the same position
    // gives a distance of 0.
    val nearest = anchors.map { anchor ->
        anchors.filterNot { it === anchor }.minOf { other ->
            hypot((other.first - anchor.first).toDouble(), (other.second - anchor.second).toDouble())
        }
    }.sorted()
    // For an even count this takes the upper middle: distances 2, 4, 6, 8 give 6, which becomes
    // 5.4 before clamping.
    val median = nearest[nearest.size / 2]
    return min(preferred.toDouble(), max(minimum.toDouble(), median * 0.9f)).toFloat()
}

/**
 * Side of one cell of a 3 × 3 grid over [side], or 0 when [side] is not a positive multiple of 3.
 */
fun wishlistMomentsTileSide(side: Int): Int =
    if (side > 0 && side % 3 == 0) side / 3 else 0

/** Top-left origin of each of the nine grid cells, row by row. */
fun wishlistMomentsTileOrigins(side: Int): List<Pair<Int, Int>> {
    val tile = wishlistMomentsTileSide(side)
    if (tile <= 0) return emptyList()
    return buildList {
        for (row in 0 until 3) {
            // Pairs are (x, y). Side 9 gives tile 3 and origins (0,0), (3,0), (6,0), (0,3) and so
            // on.
            for (column in 0 until 3) add(column * tile to row * tile)
        }
    }
}

/**
 * Places every non-collection place on the wall: visited places with a cover become photo pins
 * (at most 20), the rest plain pins. Route labels start at 1 when [routeEnabled].
 */
fun wishlistMomentsPlan(
    places: List<WishlistPosterPlace>,
    photos: List<WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    covers: Map<String, String>,
    routeEnabled: Boolean,
    language: String,
): WishlistMomentsPlan {
    val byId = photos.associateBy { it.id }
    val pins = mutableListOf<WishlistMomentsPin>()
    val otherPins = mutableListOf<WishlistMomentsPin>()
    val visited = mutableListOf<WishlistPosterPoint>()
    val unvisited = mutableListOf<WishlistPosterPoint>()
    // Labels go only to places with coordinates, so a place without them leaves no gap in the
    // numbering.
    var count = 1
    var assetCount = 0
    var visitedPlaces = 0
    var unvisitedPlaces = 0
    var withPlace = 0
    var without = 0
    for (place in places) {
        if (place.kind == "collection") continue
        // This counts every non-collection place, including those skipped later for lacking
        // coordinates.
        withPlace++
        val evidence = momentsEvidence(place, photos, byId, linksByPoi, covers)
        val latitude = place.latitude
        val longitude = place.longitude
        val point = if (latitude != null && longitude != null) {
            WishlistPosterPoint(latitude, longitude)
        } else {
            null
        }
        // Counted before the coordinate check, so unvisited places without coordinates are
        // included.
        if (!evidence.visited) unvisitedPlaces += 1
        if (point == null) {
            without += 1
            continue
        }
        val label = if (routeEnabled) count++ else null
        if (!evidence.visited) {
            unvisited += point
            otherPins += WishlistMomentsPin(place.poiId, point.latitude, point.longitude, null, label)
            continue
        }
        visitedPlaces += 1
        visited += point
        val assetId = evidence.assetId
        if (assetId == null) {
            otherPins += WishlistMomentsPin(place.poiId, point.latitude, point.longitude, null, label)
            continue
        }
        assetCount += 1
        // Only the first 20 covered places in input order get photo pins. Later ones become plain
        // pins and are reported as overflow.
        if (pins.size < 20) {
            pins += WishlistMomentsPin(place.poiId, point.latitude, point.longitude, assetId, label)
        } else {
            otherPins += WishlistMomentsPin(place.poiId, point.latitude, point.longitude, null, label)
        }
    }
    val frame = wishlistMomentsFrame(visited, unvisited, language)
    return WishlistMomentsPlan(
        pins,
        otherPins,
        frame,
        without,
        (assetCount - pins.size).coerceAtLeast(0),
        visitedPlaces,
        unvisitedPlaces,
        withPlace,
    )
}

/**
 * The points the wall is framed on. Visited places set the frame; other places are kept only when
 * they lie within the visited span of its center, so a far pin cannot widen it. With no visited
 * place, the locale anchor may narrow the frame.
 */
fun wishlistMomentsFrame(
    visited: List<WishlistPosterPoint>,
    others: List<WishlistPosterPoint>,
    language: String,
): List<WishlistPosterPoint> {
    if (visited.isEmpty()) return frameUnvisited(others, language)
    val span = groundSpan(visited)
    // Below 0.02 degrees the visited points are nearly one spot, so every other place is kept.
    if (span < 0.02) return visited + others
    val center = bounds(visited)
    // The half-width equals the visited span. A 10-degree span keeps other places up to 10 degrees
    // from the center on each axis.
    val half = span * 2.0 / 2.0
    val near = others.filter { contains(it, center.latitude, center.longitude, half) }
    return visited + near
}

// Unvisited-only wall: when the points spread wider than 48 degrees, keep those inside the locale
// anchor's view; if none fall inside, keep them all.
private fun frameUnvisited(points: List<WishlistPosterPoint>, language: String): List<WishlistPosterPoint> {
    if (points.isEmpty()) return emptyList()
    // Without an anchor nothing can narrow the frame.
    val anchor = wishlistMomentsLocaleAnchor(language) ?: return points
    if (groundSpan(points) <= 48.0) return points
    val near = points.filter {
        contains(it, anchor.latitude, anchor.longitude, anchor.spanDegrees / 2.0)
    }
    return near.ifEmpty { points }
}

private fun momentsEvidence(
    place: WishlistPosterPlace,
    photos: List<WishlistExportPhoto>,
    byId: Map<String, WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    covers: Map<String, String>,
): MomentsEvidence {
    // The id breaks ties in capture time, so the order, and with it the cover, is stable.
    val order = compareBy<WishlistExportPhoto>({ it.takenAtMillis }, { it.id })
    return when (place.scope) {
        "city" -> {
            val qid = place.cityQid.trim()
            val inside =
                if (qid.isEmpty()) {
                    emptyList()
                } else {
                    photos.filter { qid in it.cityQids }
                }
            val linkedIds = linksByPoi[place.poiId].orEmpty()
            // A city counts as visited through tagged photos, or through any linked id that is a
            // known photo even when no photo is tagged.
            if (inside.isEmpty() && linkedIds.none { it in byId }) return MomentsEvidence(false, null)
            // The cover is chosen among the city's still photos, oldest first.
            val ordered = inside.filterNot { it.isVideo }.sortedWith(order)
            MomentsEvidence(true, wishlistExportResolve(ordered.map { it.id }, null, covers[place.poiId]).coverId)
        }
        else -> {
            // Linked ids with no matching photo are dropped. Videos still count as evidence of a
            // visit but are not cover candidates.
            val ordered = linksByPoi[place.poiId].orEmpty().mapNotNull { byId[it] }.sortedWith(order)
            if (ordered.isEmpty()) return MomentsEvidence(false, null)
            // The cover is chosen among the linked still photos, oldest first.
            MomentsEvidence(
                true,
                wishlistExportResolve(ordered.filterNot { it.isVideo }.map { it.id }, null, covers[place.poiId]).coverId,
            )
        }
    }
}

// Longer side of the points' box in degrees, the longitude side scaled by the cosine of the box's
// middle latitude.
private fun groundSpan(points: List<WishlistPosterPoint>): Double {
    // Fewer than two points have no extent.
    if (points.size < 2) return 0.0
    // The 0.05 floor keeps longitude from vanishing near the poles. At latitude 60, a 10-degree
    // longitude spread counts as 5.
    val cos = cos(bounds(points).latitude * PI / 180.0).coerceAtLeast(0.05)
    val dLatitude = points.maxOf { it.latitude } - points.minOf { it.latitude }
    val dLongitude = points.maxOf { it.longitude } - points.minOf { it.longitude }
    return max(dLatitude, dLongitude * cos)
}

private fun bounds(points: List<WishlistPosterPoint>): WishlistPosterPoint =
    WishlistPosterPoint(
        latitude = (points.minOf { it.latitude } + points.maxOf { it.latitude }) / 2.0,
        longitude = (points.minOf { it.longitude } + points.maxOf { it.longitude }) / 2.0,
    )

private fun contains(
    point: WishlistPosterPoint,
    centerLat: Double,
    centerLng: Double,
    half: Double,
): Boolean {
    // Longitude distance is scaled by the cosine at the center's latitude, floored at 0.05 as in
    // groundSpan.
    val cos = cos(centerLat * PI / 180.0).coerceAtLeast(0.05)
    return abs(point.latitude - centerLat) <= half && abs(point.longitude - centerLng) * cos <= half
}

/** Whether a place shows as visited in the moments image, and the photo that covers it. */
private data class MomentsEvidence(val visited: Boolean, val assetId: String?)
