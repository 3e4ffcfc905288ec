package com.sysatra.feature.timeline

import android.content.Context
import android.location.Geocoder
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.model.RegeoPlaceMapper
import com.sysatra.core.model.RegeoSearchResponse
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves coordinates to place names through a cache in which coordinates giving the same key
 * share one row, so one lookup serves all of them. Each row is either "resolved", with its attempt
 * count reset to 0, or "failed", with a running count that stops retries once it reaches
 * MAX_ATTEMPTS.
 */
@Singleton
class PhotoGeocodingResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository
) {
    private val cacheDao = database.geocodingCacheDao()

    /**
     * Picks the most specific non-null field: displayName, then locality, subAdministrativeArea
     * and adminArea. Returns null only when no cache row exists and resolution produced none.
     */
    suspend fun resolvePlaceName(
        latitude: Double,
        longitude: Double
    ): String? {
        val cachedPlace = loadOrResolve(latitude, longitude, allowsServerFallback = true) ?: return null

        return cachedPlace.displayName
            ?: cachedPlace.locality
            ?: cachedPlace.subAdministrativeArea
            ?: cachedPlace.adminArea
    }

    /**
     * Same name choice as resolvePlaceName, but the server is never asked, and any failure marks
     * the row as terminally failed instead of counting one more attempt.
     */
    suspend fun resolvePlaceNameAfterServerMiss(
        latitude: Double,
        longitude: Double
    ): String? {
        val cachedPlace = loadOrResolve(
            latitude = latitude,
            longitude = longitude,
            allowsServerFallback = false
        ) ?: return null

        return cachedPlace.displayName
            ?: cachedPlace.locality
            ?: cachedPlace.subAdministrativeArea
            ?: cachedPlace.adminArea
    }

    suspend fun resolvePlace(
        latitude: Double,
        longitude: Double
    ): CachedPlace? {
        return loadOrResolve(latitude, longitude, allowsServerFallback = true)?.toCachedPlace()
    }

    /**
     * Builds place text from stored cluster names in the current locale, keyed by cluster id.
     * Clusters with neither a locality nor a display name are dropped.
     */
    suspend fun cachedPlacesByCluster(): Map<String, CachedPlace> {
        val locale = Locale.getDefault()
        return database.geocodingClusterDao().getAll().mapNotNull { entity ->
            val names = GeocodingClusterNames.parse(entity.namesJson)
            val locality = names.locality(locale)
            val display = names.display(locale)
            if (locality == null && display == null) return@mapNotNull null
            // Trimmed, non-blank names are deduplicated in order and joined by a space: display
            // "Kyoto", locality "Kyoto" and admin "Kyoto Prefecture" give "Kyoto Kyoto
            // Prefecture". If nothing is left, the cluster is skipped.
            val searchText = listOf(
                display,
                locality,
                names.subAdministrativeArea(locale),
                names.administrativeArea(locale)
            ).mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
                .distinct()
                .joinToString(PLACE_TEXT_SEPARATOR)
                .takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
            entity.id to CachedPlace(
                locality = if (entity.geocodingState == "resolved") locality else null,
                searchText = searchText
            )
        }.toMap()
    }

    /**
     * Grid-keyed version of cachedPlacesByCluster. It skips rows without search text and blanks
     * the locality unless the row is resolved.
     */
    suspend fun cachedPlacesByGrid(): Map<String, CachedPlace> {
        return cacheDao.getAll().mapNotNull { entity ->
            val cached = entity.toCachedPlace()
            cached.searchText ?: return@mapNotNull null
            entity.gridKey to cached.copy(
                locality = cached.locality.takeIf { entity.geocodingState == "resolved" }
            )
        }.toMap()
    }

    /**
     * Reads the row for the coordinates without triggering any geocoding.
     */
    suspend fun loadCached(
        latitude: Double,
        longitude: Double
    ): GeocodingCacheEntity? = cacheDao.get(gridKey(latitude, longitude))

    suspend fun recordFailure(latitude: Double, longitude: Double) {
        recordAttemptFailure(latitude, longitude)
    }

    /**
     * Counts one failed attempt and returns the new total. The cause is null, so persistFailure
     * never rethrows here.
     */
    suspend fun recordAttemptFailure(
        latitude: Double,
        longitude: Double
    ): Int {
        val key = gridKey(latitude, longitude)
        val previous = cacheDao.get(key)
        return persistFailure(key, previous, cause = null)
    }

    /**
     * Sets attempts to at least MAX_ATTEMPTS, for example 2 becomes 5 and 7 stays 7, so
     * loadOrResolve returns this row from then on without retrying. Place fields from an earlier
     * success are kept.
     */
    suspend fun recordTerminalFailure(
        latitude: Double,
        longitude: Double
    ) {
        val key = gridKey(latitude, longitude)
        val previous = cacheDao.get(key)
        cacheDao.upsert(
            GeocodingCacheEntity(
                gridKey = key,
                adminArea = previous?.adminArea,
                locality = previous?.locality,
                country = previous?.country,
                isoCountryCode = previous?.isoCountryCode,
                displayName = previous?.displayName,
                geocodingState = "failed",
                subAdministrativeArea = previous?.subAdministrativeArea,
                geocodingAttempts = maxOf(previous?.geocodingAttempts ?: 0, MAX_ATTEMPTS)
            )
        )
    }

    /**
     * Stores an already fetched server response as a resolved row. If the mapper yields no place,
     * nothing is written and null is returned.
     */
    suspend fun persistServerPlace(
        latitude: Double,
        longitude: Double,
        response: RegeoSearchResponse
    ): GeocodingCacheEntity? {
        val language = Locale.getDefault().language
        val place = RegeoPlaceMapper.resolvedPlace(
            from = response,
            chineseLocale = language.startsWith("zh")
        ) ?: return null
        val key = gridKey(latitude, longitude)
        val entity = GeocodingCacheEntity(
            gridKey = key,
            adminArea = place.administrativeArea,
            locality = place.locality,
            country = place.country,
            isoCountryCode = place.isoCountryCode,
            displayName = place.displayName ?: PhotoPlaceDisplayName.fromAddressParts(
                featureName = null,
                thoroughfare = null,
                subThoroughfare = null,
                subLocality = place.locality,
                locality = place.locality,
                adminArea = place.administrativeArea,
                country = place.country
            ),
            geocodingState = "resolved",
            subAdministrativeArea = place.subAdministrativeArea,
            geocodingAttempts = 0
        )
        cacheDao.upsert(entity)
        return entity
    }

    /**
     * A resolved row that only names a city is geocoded again to get a finer name. A failed row
     * below the limit is retried.
     */
    private suspend fun loadOrResolve(
        latitude: Double,
        longitude: Double,
        allowsServerFallback: Boolean
    ): GeocodingCacheEntity? {
        val key = gridKey(latitude, longitude)
        val previous = cacheDao.get(key)
        // Reuse a complete resolved entry, or give up once failures reached the limit.
        if (
            previous?.geocodingState == "resolved" &&
            !PhotoPlaceDisplayName.isCityOnlyDisplay(
                displayName = previous.displayName,
                locality = previous.locality
            ) ||
            previous?.geocodingState == "failed" && previous.geocodingAttempts >= MAX_ATTEMPTS
        ) {
            return previous
        }

        // With server fallback, persistFailure rethrows transient errors while attempts stay below
        // MAX_ATTEMPTS, so the exception reaches the caller. Other errors return the previous row.
        return runCatching {
            reverseGeocodeAndPersist(key, latitude, longitude, previous, allowsServerFallback)
        }.getOrElse { error ->
            if (allowsServerFallback) {
                persistFailure(key, previous, error)
                previous
            } else {
                recordTerminalFailure(latitude, longitude)
                // Re-reads the row so the caller gets the state just written, and falls back to
                // previous if the read finds nothing.
                cacheDao.get(key) ?: previous
            }
        }
    }

    /**
     * Tries the platform geocoder first. The server is asked only when fallback is allowed and the
     * platform gave nothing or an incomplete region (isRegionallyIncomplete is null or true).
     */
    private suspend fun reverseGeocodeAndPersist(
        gridKey: String,
        latitude: Double,
        longitude: Double,
        previous: GeocodingCacheEntity?,
        allowsServerFallback: Boolean
    ): GeocodingCacheEntity? {
        val language = Locale.getDefault().language
        val chineseLocale = language.startsWith("zh")
        val platformPlace = platformReverseGeocode(latitude, longitude)
            ?.toMapperPlace()
        val serverPlace = if (allowsServerFallback && platformPlace?.isRegionallyIncomplete != false) {
            // Transient server errors are rethrown only when there is no platform result to fall
            // back on. Otherwise they become null.
            serverReverseGeocode(latitude, longitude, chineseLocale, rethrowTransient = platformPlace == null)
        } else {
            null
        }
        // The mapper merges the platform place and the server place. Null means neither yielded a
        // usable place.
        val place = RegeoPlaceMapper.fallback(listOfNotNull(platformPlace), serverPlace)
            ?: run {
                if (allowsServerFallback) {
                    // No cause is passed, so this only counts the attempt and does not throw.
                    persistFailure(gridKey, previous, cause = null)
                } else {
                    recordTerminalFailure(latitude, longitude)
                    return previous
                }
                return previous
            }
        val entity = GeocodingCacheEntity(
            gridKey = gridKey,
            adminArea = place.administrativeArea,
            locality = place.locality,
            country = place.country,
            isoCountryCode = place.isoCountryCode,
            displayName = place.displayName ?: PhotoPlaceDisplayName.fromAddressParts(
                featureName = null,
                thoroughfare = null,
                subThoroughfare = null,
                subLocality = place.locality,
                locality = place.locality,
                adminArea = place.administrativeArea,
                country = place.country
            ),
            geocodingState = "resolved",
            subAdministrativeArea = place.subAdministrativeArea,
            geocodingAttempts = 0
        )
        // Overwrites any failed state and resets the attempt count to 0.
        cacheDao.upsert(entity)
        return entity
    }

    /**
     * Records a failed attempt but keeps the place fields from earlier. For example, 3 prior
     * attempts become 4 and a transient cause is rethrown, while 4 become 5 and the count is
     * returned instead.
     */
    private suspend fun persistFailure(
        gridKey: String,
        previous: GeocodingCacheEntity?,
        cause: Throwable?
    ): Int {
        val attempts = (previous?.geocodingAttempts ?: 0) + 1
        cacheDao.upsert(
            GeocodingCacheEntity(
                gridKey = gridKey,
                adminArea = previous?.adminArea,
                locality = previous?.locality,
                country = previous?.country,
                isoCountryCode = previous?.isoCountryCode,
                displayName = previous?.displayName,
                geocodingState = "failed",
                subAdministrativeArea = previous?.subAdministrativeArea,
                geocodingAttempts = attempts
            )
        )
        if (cause != null && cause.isTransient() && attempts < MAX_ATTEMPTS) {
            throw cause
        }
        return attempts
    }

    /**
     * Returns null on timeout after 3 seconds, on a missing Geocoder, on any exception or on an
     * empty result. The blocking getFromLocation runs on the IO dispatcher.
     */
    private suspend fun platformReverseGeocode(latitude: Double, longitude: Double): PlatformPlace? =
        withTimeoutOrNull(3_000L) {
            CoroutineScope(Dispatchers.IO).async {
                if (!Geocoder.isPresent()) return@async null
                runCatching {
                    Geocoder(context, Locale.getDefault())
                        .getFromLocation(latitude, longitude, 1)
                        ?.firstOrNull()
                        ?.let { address ->
                            val locality = address.locality?.trim()?.takeIf(String::isNotEmpty)
                            PlatformPlace(
                                locality = locality,
                                subAdministrativeArea = address.subAdminArea?.trim()?.takeIf(String::isNotEmpty),
                                administrativeArea = address.adminArea?.trim()?.takeIf(String::isNotEmpty),
                                country = address.countryName?.trim()?.takeIf(String::isNotEmpty),
                                isoCountryCode = address.countryCode?.trim()?.takeIf(String::isNotEmpty),
                                displayName = PhotoPlaceDisplayName.fromAddressParts(
                                    featureName = address.featureName,
                                    thoroughfare = address.thoroughfare,
                                    subThoroughfare = address.subThoroughfare,
                                    subLocality = address.subLocality,
                                    locality = address.locality,
                                    adminArea = address.adminArea,
                                    country = address.countryName
                                )
                            )
                        }
                }.getOrNull()
            }.await()
        }

    /**
     * Turns every error into null except transient ones when rethrowTransient is set.
     */
    private suspend fun serverReverseGeocode(
        latitude: Double,
        longitude: Double,
        chineseLocale: Boolean,
        rethrowTransient: Boolean
    ): RegeoPlaceMapper.ResolvedPlace? = runCatching {
        val response = repository.searchRegeo(lat = latitude, lng = longitude)
        RegeoPlaceMapper.resolvedPlace(response, chineseLocale)
    }.getOrElse { error -> if (rethrowTransient && error.isTransient()) throw error else null }

    /**
     * Classifies errors only by lowercase substrings of their message, so "throttl" matches both
     * "throttled" and "throttling". A null message counts as not transient.
     */
    private fun Throwable.isTransient(): Boolean {
        val message = this.message.orEmpty().lowercase(Locale.ROOT)
        return listOf("timeout", "network", "offline", "throttl", "unable to resolve", "failed to connect")
            .any(message::contains)
    }

    /**
     * Builds the same deduplicated, space-joined search text as cachedPlacesByCluster. The search
     * text is null when every field is blank.
     */
    private fun GeocodingCacheEntity.toCachedPlace(): CachedPlace {
        val localityText = locality?.trim()?.takeIf(String::isNotEmpty)
        val searchText = listOf(
            displayName,
            locality,
            subAdministrativeArea,
            adminArea
        ).mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .joinToString(PLACE_TEXT_SEPARATOR)
            .takeIf(String::isNotEmpty)

        return CachedPlace(locality = localityText, searchText = searchText)
    }

    /**
     * Platform result converted into the mapper's place type so it can go through
     * RegeoPlaceMapper.fallback together with the server result.
     */
    private data class PlatformPlace(
        val locality: String?,
        val subAdministrativeArea: String?,
        val administrativeArea: String?,
        val country: String?,
        val isoCountryCode: String?,
        val displayName: String?
    ) {
        fun toMapperPlace(): RegeoPlaceMapper.ResolvedPlace = RegeoPlaceMapper.ResolvedPlace(
            displayName = displayName,
            locality = locality,
            subAdministrativeArea = subAdministrativeArea,
            administrativeArea = administrativeArea,
            country = country,
            isoCountryCode = isoCountryCode
        )
    }

    companion object {
        /**
         * Failed rows at or above this count are returned by loadOrResolve without another lookup.
         */
        private const val MAX_ATTEMPTS = 5
        /**
         * Public so other code can compute the same cache keys used here.
         */
        fun gridKey(latitude: Double, longitude: Double): String =
            GeocodingGridKey.key(latitude, longitude)
        /**
         * Joins name parts into search text.
         */
        private const val PLACE_TEXT_SEPARATOR = " "
    }
}
