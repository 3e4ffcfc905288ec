/*
 * Looks up places around a coordinate or by keyword, and turns each server result into a
 * candidate. Both public entry points lead to one internal search. That search normalizes the
 * query, calls the repository and attaches a hotel-history match by name. It then sorts by
 * distance when coordinates were given. The hotel-history catalog is fetched on the first search
 * that needs it and is shared by every caller of this singleton.
 */
package com.sysatra.feature.socialpublish.service.place

import com.sysatra.core.model.HotelHistoryProperty
import com.sysatra.core.model.matchHotelHistory
import com.sysatra.core.network.SysaTraRepository

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NearbyPOISearchService
    @Inject
    constructor(
        private val repository: SysaTraRepository,
    ) {
        // Stays null until a catalog fetch succeeds, so a failed fetch is retried on the next
        // search.
        @Volatile
        private var hotelHistories: List<HotelHistoryProperty>? = null

        suspend fun fetchNearbyPOIs(
            latitude: Double,
            longitude: Double,
        ): List<NearbyPOICandidate> =
            searchPOIsInternal(
                query = null,
                latitude = latitude,
                longitude = longitude,
                radiusMeters = NearbyPOISearchSpec.SERVER_NEARBY_RADIUS_METERS,
            )

        suspend fun searchPOIs(
            query: String?,
            latitude: Double?,
            longitude: Double?,
            radiusMeters: Int = NearbyPOISearchSpec.SERVER_KEYWORD_RADIUS_METERS,
        ): List<NearbyPOICandidate> =
            searchPOIsInternal(
                query = query,
                latitude = latitude,
                longitude = longitude,
                radiusMeters = radiusMeters,
            )

        private suspend fun searchPOIsInternal(
            query: String?,
            latitude: Double?,
            longitude: Double?,
            radiusMeters: Int,
        ): List<NearbyPOICandidate> {
            // Whitespace-only queries become null and others are trimmed, e.g. "  " gives null and
            // " cafe " gives "cafe".
            val normalizedQuery = query?.trim()?.takeIf { it.isNotEmpty() }
            val hasCoordinates = latitude != null && longitude != null
            // Without both coordinates and without a query there is nothing to search, so no
            // request is sent.
            if (!hasCoordinates && normalizedQuery == null) return emptyList()

            // In a keyword-only search, a missing coordinate is sent as 0.0.
            val response =
                repository.searchPOIs(
                    lat = latitude ?: 0.0,
                    lng = longitude ?: 0.0,
                    query = normalizedQuery,
                    radius = radiusMeters,
                )
            val raw = response.items.map { it.toNearbyPOICandidate() }
            val histories = hotelHistories ?: loadHotelHistoriesOrEmpty()
            val enriched =
                raw.map { candidate ->
                    candidate.copy(
                        hotelHistory = matchHotelHistory(candidate.name, properties = histories),
                    )
                }
            // sortedBy is stable and puts candidates without a distance last; keyword-only results
            // keep the server's order.
            return if (hasCoordinates) enriched.sortedBy { it.distanceMeters ?: Double.MAX_VALUE } else enriched
        }

        // Only a successfully loaded catalog is cached; failures fall back to an empty list.
        private suspend fun loadHotelHistoriesOrEmpty(): List<HotelHistoryProperty> =
            try {
                repository.hotelHistoryCatalog().items.also { hotelHistories = it }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine propagates instead of counting as a
                // failed load.
                throw e
            } catch (_: Exception) {
                emptyList()
            }
    }
