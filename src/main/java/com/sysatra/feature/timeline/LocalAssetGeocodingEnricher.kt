/*
 * Fills missing place and cluster names on located assets from a geocoding cache entry looked up
 * by a latitude/longitude grid key. An asset with no coordinates, with both names already set, or
 * with no cache entry is returned as is. Existing names are never overwritten.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.LocalAssetEntity

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LocalAssetGeocodingEnricher @Inject constructor(
    database: SysaTraDatabase,
) {
    private val cacheDao = database.geocodingCacheDao()

    suspend fun enrichBatch(entities: List<LocalAssetEntity>): List<LocalAssetEntity> =
        entities.map { enrich(it) }

    suspend fun enrich(entity: LocalAssetEntity): LocalAssetEntity {
        val lat = entity.latitude ?: return entity
        val lon = entity.longitude ?: return entity
        // Both names already set: nothing to fill in.
        if (entity.placeName != null && entity.placeClusterDisplayName != null) return entity
        val gridKey = GeocodingGridKey.key(lat, lon)
        val cached = cacheDao.get(gridKey) ?: return entity

        // Falls back from display name to locality to admin area, and can still end up null.
        val cachedDisplayName = cached.displayName ?: cached.locality ?: cached.adminArea
        // An existing place name wins over the cached one.
        val displayName = entity.placeName ?: cachedDisplayName

        val clusterName =
            entity.placeClusterDisplayName ?: PlaceClusterLabeler.clusterDisplayName(entity.placeName, cached)

        // Copies only when a name actually changed; otherwise the input instance is returned.
        return if (displayName != entity.placeName || clusterName != entity.placeClusterDisplayName) {
            entity.copy(
                placeName = displayName,
                placeClusterDisplayName = clusterName,
            )
        } else {
            entity
        }
    }
}
