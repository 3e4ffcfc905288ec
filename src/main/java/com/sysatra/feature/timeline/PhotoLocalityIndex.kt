/*
 * Keeps two app-wide maps from photo id to place text, one with a short locality and one with a
 * general place summary, and publishes both as StateFlows. adoptCachedPlaces fills the maps from
 * reverse-geocoding results that are already cached, matching photos both by grid key and by
 * precision-7 geohash cluster. resolveForPhotos geocodes a small batch of photos that still lack a
 * locality. Both paths only add or overwrite entries through the merge functions, and the maps are
 * cleared only when adoptCachedPlaces sees a new default language tag. resolveViewerPlaceName
 * answers for a single photo: a confirmed session place first, then the published locality, then a
 * fresh geocode.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.Geohash
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.GridScrollPerformanceGate
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Assigns the cached locality to every photo whose [Geohash] cell (precision 7)
 * has known place data.
 */
internal fun localitiesFromClusters(
    photos: List<TimelinePhoto>,
    placesByCluster: Map<String, CachedPlace>,
): Map<Long, String> = textsFromClusters(photos, placesByCluster) { it.locality }

/** Like [localitiesFromClusters], but yields the general address summary instead. */
internal fun placeTextsFromClusters(
    photos: List<TimelinePhoto>,
    placesByCluster: Map<String, CachedPlace>,
): Map<Long, String> = textsFromClusters(photos, placesByCluster) { it.searchText }

/**
 * Photos without a latitude or longitude are skipped. A cluster hit whose picked field is null is
 * skipped too, so the result holds only non-null texts.
 */
private fun textsFromClusters(
    photos: List<TimelinePhoto>,
    placesByCluster: Map<String, CachedPlace>,
    pick: (CachedPlace) -> String?,
): Map<Long, String> {
    if (photos.isEmpty() || placesByCluster.isEmpty()) return emptyMap()
    val result = HashMap<Long, String>()
    for (photo in photos) {
        val lat = photo.latitude ?: continue
        val lng = photo.longitude ?: continue
        // The lookup key is the photo position encoded by Geohash at precision 7.
        val place = placesByCluster[Geohash.encode(lat, lng, 7)]
        val text = place?.let(pick) ?: continue
        result[photo.id] = text
    }
    return result
}

/**
 * Assigns locality text from the app-wide geocoding cache, keyed by
 * [GeocodingGridKey] cells.
 */
internal fun localitiesFromGeocodingCache(
    photos: List<TimelinePhoto>,
    localityByGrid: Map<String, String>,
): Map<Long, String> {
    if (photos.isEmpty() || localityByGrid.isEmpty()) return emptyMap()
    // The map is presized to the photo count, since each photo adds at most one entry.
    val result = HashMap<Long, String>(photos.size)
    for (photo in photos) {
        val lat = photo.latitude ?: continue
        val lng = photo.longitude ?: continue
        val locality = localityByGrid[GeocodingGridKey.key(lat, lng)] ?: continue
        result[photo.id] = locality
    }
    return result
}

/** Like [localitiesFromGeocodingCache], but yields the general place summary instead. */
internal fun placeTextsFromGeocodingCache(
    photos: List<TimelinePhoto>,
    placeTextByGrid: Map<String, String>,
): Map<Long, String> {
    // Same walk as the locality variant; only the map consulted differs.
    if (photos.isEmpty() || placeTextByGrid.isEmpty()) return emptyMap()
    val result = HashMap<Long, String>(photos.size)
    for (photo in photos) {
        val lat = photo.latitude ?: continue
        val lng = photo.longitude ?: continue
        val text = placeTextByGrid[GeocodingGridKey.key(lat, lng)] ?: continue
        result[photo.id] = text
    }
    return result
}

@Singleton
class PhotoLocalityIndex @Inject constructor(
    private val geocodingResolver: PhotoGeocodingResolver,
    private val database: SysaTraDatabase
) {
    /**
     * This is the language tag the current map contents were built under. It is null until
     * adoptCachedPlaces first runs.
     */
    private var appliedLanguage: String? = null
    private val _localities = MutableStateFlow<Map<Long, String>>(emptyMap())
    val localities: StateFlow<Map<Long, String>> = _localities.asStateFlow()

    private val _placeTexts = MutableStateFlow<Map<Long, String>>(emptyMap())
    val placeTexts: StateFlow<Map<Long, String>> = _placeTexts.asStateFlow()

    /** Session place name, else grid locality, else geocode capture GPS. */
    suspend fun resolveViewerPlaceName(photo: TimelinePhoto): String? {
        // Each call reads all session assignments and all user places from the database. Any
        // failure there yields null, and the lookup falls through to the next source.
        confirmedPlaceName(photo.id)?.let { return it }
        _localities.value[photo.id]?.let { return it }
        val lat = photo.latitude ?: return null
        val lon = photo.longitude ?: return null
        return geocodingResolver.resolvePlaceName(lat, lon)
    }

    private suspend fun confirmedPlaceName(mediaId: Long): String? = runCatching {
        val assignments = database.sessionAssetPlaceDao().getAll()
        val placesById = database.userPlaceDao().getAll().associateBy { it.id }
        ConfirmedUserPlaceName.displayName(mediaId, assignments, placesById)
    }.getOrNull()

    /** Apply cached cluster/grid labels from the reverse geocode cache for the current timeline. */
    suspend fun adoptCachedPlaces(photos: List<TimelinePhoto>) {
        if (photos.isEmpty()) return
        // A tag such as "en-US". When it changes, both maps are emptied so labels from the
        // previous language are not mixed with new ones.
        val activeLanguage = Locale.getDefault().toLanguageTag()
        if (appliedLanguage != activeLanguage) {
            _localities.value = emptyMap()
            _placeTexts.value = emptyMap()
            appliedLanguage = activeLanguage
        }
        val clusterPlaces = withContext(Dispatchers.IO) {
            geocodingResolver.cachedPlacesByCluster()
        }
        val gridPlaces = withContext(Dispatchers.IO) {
            geocodingResolver.cachedPlacesByGrid()
        }
        // Grid entries without a locality are dropped, so that grid cell cannot supply a locality.
        val persistedLocalities = gridPlaces.mapNotNull { (grid, place) ->
            place.locality?.let { grid to it }
        }.toMap()
        val persistedPlaceTexts = gridPlaces.mapNotNull { (grid, place) ->
            place.searchText?.let { grid to it }
        }.toMap()
        // Grid results are merged before cluster results. When both have text for the same photo,
        // the cluster value wins: grid "A" and cluster "B" for photo 5 leaves "B".
        mergeLocalities(localitiesFromGeocodingCache(photos, persistedLocalities))
        mergePlaceTexts(placeTextsFromGeocodingCache(photos, persistedPlaceTexts))
        mergeLocalities(localitiesFromClusters(photos, clusterPlaces))
        mergePlaceTexts(placeTextsFromClusters(photos, clusterPlaces))
    }

    private fun mergeLocalities(updates: Map<Long, String>) {
        if (updates.isEmpty()) return
        // If every update already matches, the same map instance is kept and no new map is built.
        // Otherwise, updated ids replace their existing values.
        _localities.update { current ->
            if (updates.all { (id, name) -> current[id] == name }) current else current + updates
        }
    }

    private fun mergePlaceTexts(updates: Map<Long, String>) {
        if (updates.isEmpty()) return
        _placeTexts.update { current ->
            if (updates.all { (id, text) -> current[id] == text }) current else current + updates
        }
    }

    suspend fun resolveForPhotos(photos: List<TimelinePhoto>) {
        GridScrollPerformanceGate.waitUntilIdle()
        // Photos are filtered against this snapshot, so a photo that already has a locality is not
        // geocoded again, even if it lacks place text.
        val current = _localities.value
        val newLocalities = HashMap<Long, String>()
        val newPlaceTexts = HashMap<Long, String>()
        // The budget is applied after filtering, so at most 12 lookups run per call. With 30
        // eligible photos, the first 12 in list order are resolved and the rest wait for later
        // calls.
        photos.asSequence()
            .filter { it.latitude != null && it.longitude != null && it.id !in current }
            .take(GEO_RESOLVE_BUDGET)
            .forEach { photo ->
                val lat = photo.latitude ?: return@forEach
                val lon = photo.longitude ?: return@forEach
                // A failed lookup for one photo yields null, that photo is skipped, and the loop
                // continues.
                runCatching { geocodingResolver.resolvePlace(lat, lon) }.getOrNull()?.let { place ->
                    place.locality?.let { newLocalities[photo.id] = it }
                    place.searchText?.let { newPlaceTexts[photo.id] = it }
                }
            }
        // The merges run once after every lookup has finished, so each flow changes at most once
        // per call.
        mergeLocalities(newLocalities)
        mergePlaceTexts(newPlaceTexts)
    }

    private companion object {
        /**
         * This is the upper bound on geocoding lookups made by a single resolveForPhotos call.
         */
        const val GEO_RESOLVE_BUDGET = 12
    }
}
