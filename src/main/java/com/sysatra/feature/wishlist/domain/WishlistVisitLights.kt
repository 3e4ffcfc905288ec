package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Counts are stored alongside byPlaceId, not derived from it; possiblyCount defaults to zero.
 */
data class WishlistVisitLights(
    val byPlaceId: Map<String, WishlistPlaceVisit>,
    val visitedCount: Int,
    val possiblyCount: Int = 0,
)

// Poster ordering: oldest first, ties broken by id so the pick is stable.
private val posterOrder: Comparator<WishlistGpsStill> =
    compareBy<WishlistGpsStill> { it.takenAtMillis }.thenBy { it.id }

/**
 * Derives every place's visit state plus the headline counters (places with photo evidence, places
 * that were possibly visited) from the gallery stills and the app-DB signals.
 */
fun wishlistVisitLights(
    places: List<WishlistPlaceDto>,
    listCategory: String,
    /** Geotagged local stills (photos and videos), each with its resolved cities. */
    stills: List<WishlistGpsStill>,
    /** App-DB signals (links and rejections). */
    signals: WishlistPhotoSignals = WishlistPhotoSignals.Empty,
    /** poiIds the user manually confirmed on this device. */
    manualPoiKeys: Set<String> = emptySet(),
): WishlistVisitLights {
    val stillById = stills.associateBy { it.id }
    val cities = places.filter { it.scope == "city" }.map { it.poiId }.filter { it.isNotBlank() }.toSet()
    // Spatial inference operates on free stills only; the poster pool below reads all stills.
    val free = signals.freeStills(stills, cities)
    // One spatial index over the free stills, shared by every place's matching pass.
    val index = WishlistAnchorIndex(free)
    // Insertion order follows places, with collection member rows appended after every place.
    val lights = LinkedHashMap<String, WishlistPlaceVisit>(places.size)
    var visited = 0
    var possible = 0
    for (place in places) {
        val isCollection = place.kind == "collection"
        val assignedPhotos = if (isCollection) {
            emptyList()
        } else {
            // Stills linked to this poiId; a link whose still isn't in this gallery is dropped.
            (signals.linksByPoi[place.poiId] ?: emptySet()).mapNotNull { stillById[it] }.wishlistPhotoDeckOrder()
        }
        val photos = if (isCollection) {
            emptyList()
        } else {
            // Nearby matches, minus stills rejected for this place and stills already linked to it.
            val rejected = signals.rejected(place.poiId)
            val assignedIds = assignedPhotos.map { it.id }.toHashSet()
            // At most 60 matches are kept after filtering, so matchingPhotoCount never exceeds 60.
            wishlistMatchingStills(
                place.scope,
                place.cityQid,
                place.points.map { it.lat to it.lng },
                place.radiusOverrideM,
                place.category,
                listCategory,
                free,
                index,
            )
                .filter { it.id !in rejected && it.id !in assignedIds }
                .wishlistPhotoDeckOrder().take(60)
        }
        val poster = wishlistPosterPool(place, stills, assignedPhotos, signals)
        val cityPoster = !isCollection && place.scope == "city" && poster.isNotEmpty()
        // A city with any poster still counts as visited even without a single link.
        val hasPhotos = assignedPhotos.isNotEmpty() || cityPoster
        if (hasPhotos) visited++
        if (!hasPhotos && photos.isNotEmpty()) possible++
        val manuallyVisited = !hasPhotos && place.poiId in manualPoiKeys
        val signal = wishlistVisitSignal(isCollection, hasPhotos, manuallyVisited, photos.isNotEmpty())
        val progress = if (isCollection) wishlistCollectionProgress(place, listCategory, stills, signals, manualPoiKeys) else null
        // manualToggleable needs a non-null signal, so collection rows can't be marked; a blank
        // poiId also blocks it.
        lights[place.id] = WishlistPlaceVisit(
            visited = hasPhotos,
            photoCount = photos.size,
            evidence = photos,
            bound = assignedPhotos,
            signal = signal,
            manualToggleable = signal != null && !hasPhotos && place.poiId.isNotBlank(),
            visitDayMillis = if (signal != WishlistVisitSignal.PhotoEvidence) {
                null
            } else if (cityPoster) {
                // City aggregate: earliest dated still in the poster pool.
                poster.mapNotNull { it.takenAtMillis.takeIf { m -> m > 0L } }.minOrNull()
            } else {
                wishlistVisitDayMillis(assignedPhotos, photos)
            },
            collectionProgress = progress,
            posterPool = poster,
        )
    }
    // Collection members: each member with tagged stills or nearby matches gets its own row;
    // members without either get none.
    for (place in places) {
        if (place.kind != "collection") continue
        for (member in wishlistCollectionMembers(place)) {
            val memberPlace = wishlistMemberAsPlace(place, member)
            // Tagged stills come from links on the member's own poiId, not the collection's.
            val tagged = (signals.linksByPoi[member.poiId] ?: emptySet())
                .mapNotNull { stillById[it] }.wishlistPhotoDeckOrder()
            val taggedIds = tagged.map { it.id }.toHashSet()
            // Members match as plain places, with no city, no radius override and the parent's
            // category. This local shadows the outer counter, so member rows never add to the
            // headline possible or visited counts.
            val possible = wishlistMatchingStills(
                "place",
                "",
                member.points.map { it.lat to it.lng },
                null,
                place.category,
                listCategory,
                free,
                index,
            )
                .filter { it.id !in signals.rejected(member.poiId) && it.id !in taggedIds }
                .wishlistPhotoDeckOrder().take(60)
            if (tagged.isEmpty() && possible.isEmpty()) continue
            lights[memberPlace.id] = WishlistPlaceVisit(
                visited = tagged.isNotEmpty(),
                photoCount = possible.size,
                evidence = possible,
                bound = tagged,
                signal = if (tagged.isNotEmpty()) WishlistVisitSignal.PhotoEvidence
                    else WishlistVisitSignal.PossiblyVisited,
                manualToggleable = false,
                visitDayMillis = if (tagged.isNotEmpty()) wishlistVisitDayMillis(tagged, possible) else null,
                posterPool = tagged.filter { !it.isVideo }.sortedWith(posterOrder),
            )
        }
    }
    return WishlistVisitLights(lights, visited, possible)
}

/**
 * The pool a poster grid picks from.
 * City aggregates: every still in the city minus this place's rejections.
 * Concrete places: the linked stills, videos excluded.
 * Collections: empty.
 */
private fun wishlistPosterPool(
    place: WishlistPlaceDto,
    stills: List<WishlistGpsStill>,
    bound: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
): List<WishlistGpsStill> {
    if (place.kind == "collection") return emptyList()
    if (place.scope == "city") {
        val city = place.cityQid.trim()
        // A blank cityQid gives an empty pool, so that city can't become visited through a poster.
        if (city.isEmpty()) return emptyList()
        val rejected = signals.rejected(place.poiId)
        // Stills with blank ids are left out.
        return stills
            .filter { it.id.isNotBlank() && city in it.cityQids && it.id !in rejected }
            .sortedWith(posterOrder)
    }
    return bound.filter { !it.isVideo }.sortedWith(posterOrder)
}

/** Picks the signal by precedence; collections get none. */
fun wishlistVisitSignal(
    isCollection: Boolean,
    hasPhotoEvidence: Boolean,
    hasManual: Boolean,
    isPossiblyVisited: Boolean,
): WishlistVisitSignal? = when {
    isCollection -> null
    // Photo evidence beats manual, and manual beats a possible visit.
    hasPhotoEvidence -> WishlistVisitSignal.PhotoEvidence
    hasManual -> WishlistVisitSignal.Manual
    isPossiblyVisited -> WishlistVisitSignal.PossiblyVisited
    else -> WishlistVisitSignal.None
}

/** Great-circle distance in meters (haversine). */
fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius; 1° of latitude gives 6,371,000 × π/180 ≈ 111,195 m.
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return r * 2 * asin(sqrt(a))
}

private fun List<WishlistGpsStill>.wishlistPhotoDeckOrder(): List<WishlistGpsStill> = wishlistPhotoDeckOrder(this)
