package com.sysatra.feature.timeline.place

import com.sysatra.core.model.POISearchItem
import com.sysatra.feature.socialpublish.service.PlaceRecognitionResult
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure rules that turn a place-recognition result into search anchors, queries and a ranked list
 * of candidates. [PlaceRecognitionCandidateFinder] performs the searches and applies these.
 */
object PlaceRecognitionGeocoder {
    /** Two points closer than this count as the same place. */
    const val SAME_PLACE_METERS = 150.0

    private const val EARTH_RADIUS_METERS = 6_371_000.0
    private const val ADDRESS_FALLBACK_ID = "fallback:address"
    private const val COORDINATE_FALLBACK_ID = "fallback:coordinate"

    /** The coordinate the recognizer itself returned, when it returned a valid pair. */
    fun coordinateHint(result: PlaceRecognitionResult): PlaceCoordinate? {
        val latitude = result.latitude ?: return null
        val longitude = result.longitude ?: return null
        return PlaceCoordinate(latitude, longitude).takeIf(::isValid)
    }

    /** The street address the recognizer gave, trimmed; empty when it gave none. */
    fun addressSearchText(result: PlaceRecognitionResult): String = result.knowledge.address.trim()

    /** The first valid geocoded point for the address; [country] is kept for callers' logging. */
    fun pickAddressAnchor(country: String, coordinates: List<PlaceCoordinate>): PlaceCoordinate? =
        coordinates.firstOrNull(::isValid)

    /** The first valid geocoded point for the city and country. */
    fun pickAdminAnchor(country: String, coordinates: List<PlaceCoordinate>): PlaceCoordinate? =
        coordinates.firstOrNull(::isValid)

    /** The photo's own position wins, then the recognizer's hint, the address, the admin area. */
    fun searchAnchor(
        photo: PlaceCoordinate?,
        hint: PlaceCoordinate?,
        address: PlaceCoordinate?,
        admin: PlaceCoordinate?,
    ): PlaceCoordinate? = photo ?: hint ?: address ?: admin

    /** The map name first (when present), then the place name; blank and repeated names dropped. */
    fun searchQueries(result: PlaceRecognitionResult): List<String> =
        listOf(result.mapName, result.placeName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy(::fold)

    /**
     * Candidates whose name matches the recognized names come first, exact matches before partial
     * ones; ties keep their input order.
     */
    fun rank(
        candidates: List<NearbyPOICandidate>,
        placeName: String,
        mapName: String,
        city: String,
        country: String,
    ): List<NearbyPOICandidate> {
        val names = listOf(placeName, mapName).map(::fold).filter { it.isNotEmpty() }
        val region = listOf(city, country).map(::fold).filter { it.isNotEmpty() }
        fun score(candidate: NearbyPOICandidate): Int {
            val name = fold(candidate.name)
            val subtitle = fold(candidate.subtitle.orEmpty())
            var score = when {
                names.any { it == name } -> 4
                names.any { name.contains(it) || (name.isNotEmpty() && it.contains(name)) } -> 2
                else -> 0
            }
            if (region.any { subtitle.contains(it) }) score += 1
            return score
        }
        return candidates.withIndex()
            .sortedWith(compareByDescending<IndexedValue<NearbyPOICandidate>> { score(it.value) }.thenBy { it.index })
            .map { it.value }
    }

    /** Drops map results that name the same place at the same spot as a catalog candidate. */
    fun droppingMapTwins(ranked: List<NearbyPOICandidate>, catalogIds: Set<String>): List<NearbyPOICandidate> {
        val catalog = ranked.filter { it.id in catalogIds }
        return ranked.filter { candidate ->
            candidate.id in catalogIds || catalog.none { twin ->
                fold(twin.name) == fold(candidate.name) &&
                    samePlace(twin.latitude, twin.longitude, candidate.latitude, candidate.longitude)
            }
        }
    }

    /**
     * Adds the address point and the recognizer's own coordinate as candidates of last resort,
     * each only when no listed candidate already stands at that spot.
     */
    fun appendingLocationFallbacks(
        candidates: List<NearbyPOICandidate>,
        result: PlaceRecognitionResult,
        addressAnchor: PlaceCoordinate?,
    ): List<NearbyPOICandidate> {
        val out = candidates.toMutableList()
        val name = result.placeName.trim().ifEmpty { result.mapName.trim() }
        fun addIfNew(id: String, coordinate: PlaceCoordinate?) {
            if (coordinate == null || name.isEmpty()) return
            val taken = out.any { samePlace(it.latitude, it.longitude, coordinate.latitude, coordinate.longitude) }
            if (taken) return
            out += NearbyPOICandidate(
                id = id,
                name = name,
                subtitle = result.adminLine.takeIf { it.isNotEmpty() },
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
            )
        }
        addIfNew(ADDRESS_FALLBACK_ID, addressAnchor)
        addIfNew(COORDINATE_FALLBACK_ID, coordinateHint(result))
        return out
    }

    /** A catalog hit as a candidate; hits without a name or a valid position are dropped. */
    fun catalogCandidate(item: POISearchItem): NearbyPOICandidate? {
        if (item.name.isBlank()) return null
        if (!isValid(PlaceCoordinate(item.latitude, item.longitude))) return null
        return NearbyPOICandidate(
            id = item.id,
            name = item.name.trim(),
            subtitle = item.address?.trim()?.takeIf { it.isNotEmpty() },
            latitude = item.latitude,
            longitude = item.longitude,
            distanceMeters = item.distanceM?.toDouble()?.takeIf { it > 0.0 },
            categoryRaw = item.type,
            canonicalPoiId = item.poiId.takeIf { it.isNotBlank() },
        )
    }

    /** True when the two points lie within [SAME_PLACE_METERS] of each other. */
    fun samePlace(latitudeA: Double, longitudeA: Double, latitudeB: Double, longitudeB: Double): Boolean =
        distanceMeters(latitudeA, longitudeA, latitudeB, longitudeB) <= SAME_PLACE_METERS

    /** Lower-case with whitespace and punctuation removed, for comparing names. */
    fun fold(name: String): String =
        name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    private fun isValid(coordinate: PlaceCoordinate): Boolean =
        coordinate.latitude in -90.0..90.0 &&
            coordinate.longitude in -180.0..180.0 &&
            !(coordinate.latitude == 0.0 && coordinate.longitude == 0.0)

    private fun distanceMeters(latitudeA: Double, longitudeA: Double, latitudeB: Double, longitudeB: Double): Double {
        val dLat = Math.toRadians(latitudeB - latitudeA)
        val dLng = Math.toRadians(longitudeB - longitudeA)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(latitudeA)) * cos(Math.toRadians(latitudeB)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
