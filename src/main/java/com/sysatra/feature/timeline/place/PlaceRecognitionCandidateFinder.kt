/*
 * Builds a list of place candidates for a recognised place by combining a catalog lookup with map
 * POI searches, and reports whether searching failed outright. Geocoded address and city/country
 * text, the photo's coordinates and a coordinate hint from the result decide one search anchor.
 * The catalog lookup runs concurrently with the sequential map queries. All hits are merged,
 * de-duplicated by id, ranked, stripped of map results that duplicate catalog entries, and padded
 * with location fallbacks.
 */
package com.sysatra.feature.timeline.place

import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.service.PlaceRecognitionResult
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

@Singleton
class PlaceRecognitionCandidateFinder @Inject constructor(
    private val nearbySearch: NearbyPOISearchService,
    private val repository: SysaTraRepository,
    private val geocoder: PlaceAddressGeocoder,
) {

    suspend fun find(
        result: PlaceRecognitionResult,
        photoLatitude: Double?,
        photoLongitude: Double?,
    ): PlaceCandidateLookup = coroutineScope {
        val photoCoordinate = if (photoLatitude != null && photoLongitude != null) {
            PlaceCoordinate(photoLatitude, photoLongitude)
        } else {
            null
        }
        val hintCoordinate = PlaceRecognitionGeocoder.coordinateHint(result)
        val addressSearchText = PlaceRecognitionGeocoder.addressSearchText(result)
        // A geocoding failure yields no coordinates, so the address anchor is null rather than the
        // lookup aborting.
        val addressAnchor = addressSearchText
            .takeIf { it.isNotEmpty() }
            ?.let { text -> PlaceRecognitionGeocoder.pickAddressAnchor(result.country, geocodeOrEmpty(text)) }
        // City and country are trimmed and blanks dropped, so "Paris" plus "" geocodes just
        // "Paris"; with both blank nothing is geocoded and an empty list is passed.
        val adminAnchor = PlaceRecognitionGeocoder.pickAdminAnchor(
            result.country,
            listOf(result.city, result.country)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(", ")
                .takeIf { it.isNotEmpty() }
                ?.let { geocodeOrEmpty(it) }
                .orEmpty(),
        )
        val searchAnchor = PlaceRecognitionGeocoder.searchAnchor(photoCoordinate, hintCoordinate, addressAnchor, adminAnchor)
        val queries = PlaceRecognitionGeocoder.searchQueries(result)
        val hasMapName = result.mapName.trim().isNotEmpty()
        // 目录种子搜索与地图查询无依赖关系，并行启动
        val catalogDeferred = async { catalogCandidates(result.placeName) }
        val collected = mutableListOf<NearbyPOICandidate>()
        val seenIds = mutableSetOf<String>()
        // The first candidate seen with a given id wins; later duplicates from other queries are
        // ignored.
        fun absorb(candidates: List<NearbyPOICandidate>) {
            for (candidate in candidates) {
                if (seenIds.add(candidate.id)) collected += candidate
            }
        }
        var candidateQueryAttempted = false
        var mapSearchSucceeded = false
        for ((index, query) in queries.withIndex()) {
            // Only the first query counts as the map-name query, and it is first searched without
            // an anchor.
            val isMapNameQuery = index == 0 && hasMapName
            if (isMapNameQuery) {
                search(query, null)?.let {
                    mapSearchSucceeded = true
                    absorb(it)
                }
            }
            candidateQueryAttempted = true
            // The map-name query is repeated around the anchor only when a precise location exists
            // (photo, hint or address); if the anchor could only come from the admin geocode, that
            // query runs once, unanchored. Other queries use the anchor when there is one, else
            // run unanchored.
            if (searchAnchor != null && (!isMapNameQuery || photoCoordinate != null || hintCoordinate != null || addressAnchor != null)) {
                search(query, searchAnchor)?.let {
                    mapSearchSucceeded = true
                    absorb(it)
                }
            } else if (!isMapNameQuery) {
                search(query, null)?.let {
                    mapSearchSucceeded = true
                    absorb(it)
                }
            }
        }
        // With no queries, the catalog lookup alone decides whether anything was attempted or
        // succeeded.
        val catalog = catalogDeferred.await()
        candidateQueryAttempted = candidateQueryAttempted || catalog.attempted
        mapSearchSucceeded = mapSearchSucceeded || catalog.succeeded
        val ranked = PlaceRecognitionGeocoder.rank(
            catalog.candidates + collected,
            result.placeName,
            result.mapName,
            result.city,
            result.country,
        )
        // Catalog ids are passed so map results that repeat a catalog entry can be dropped.
        val noDuplicate = PlaceRecognitionGeocoder.droppingMapTwins(ranked, catalog.candidates.map { it.id }.toSet())
        val withFallback = PlaceRecognitionGeocoder.appendingLocationFallbacks(noDuplicate, result, addressAnchor)
        PlaceCandidateLookup(
            candidates = withFallback,
            searchFailed = candidateQueryAttempted && !mapSearchSucceeded && withFallback.isEmpty(),
        )
    }

    /**
     * Cancellation is rethrown so the enclosing coroutineScope still cancels; any other error
     * becomes an empty list.
     */
    private suspend fun geocodeOrEmpty(query: String): List<PlaceCoordinate> =
        try {
            geocoder.geocode(query)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Null means the search threw, which find uses to tell failure apart from a successful search
     * with no hits.
     */
    private suspend fun search(query: String, around: PlaceCoordinate?): List<NearbyPOICandidate>? =
        try {
            nearbySearch.searchPOIs(
                query = query,
                latitude = around?.latitude,
                longitude = around?.longitude,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }

    private suspend fun catalogCandidates(placeName: String): CatalogLookup {
        val clean = placeName.trim()
        // Counting code points, not chars, means one character outside the BMP still counts as
        // one, so such a name is skipped without being marked as attempted.
        if (clean.codePointCount(0, clean.length) < 2) return CatalogLookup(emptyList(), attempted = false, succeeded = false)
        return try {
            val candidates = repository.searchCatalogPOIs(clean).items.mapNotNull(PlaceRecognitionGeocoder::catalogCandidate)
            CatalogLookup(candidates, attempted = true, succeeded = true)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            CatalogLookup(emptyList(), attempted = true, succeeded = false)
        }
    }

    /**
     * Carries the catalog hits together with the attempted and succeeded flags that feed the
     * searchFailed result.
     */
    private data class CatalogLookup(
        val candidates: List<NearbyPOICandidate>,
        val attempted: Boolean,
        val succeeded: Boolean,
    )
}
