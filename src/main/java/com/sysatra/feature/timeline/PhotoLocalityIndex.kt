package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.Geohash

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
 * A photo gets an entry only when it has both coordinates and pick returns a non-null text.
 * Otherwise it is left out, not mapped to an empty string.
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
        // Map keys must be precision-7 geohashes, cells of about 150 m. Keys made at any other
        // precision never match.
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
    val result = HashMap<Long, String>(photos.size)
    for (photo in photos) {
        val lat = photo.latitude ?: continue
        val lng = photo.longitude ?: continue
        // Lookups hit only when the map was keyed by the same GeocodingGridKey.key scheme. Nearby
        // photos in one cell share a locality.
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
