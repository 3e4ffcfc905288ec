/*
 * Derives grouping keys and labels for place clusters. Photos with both coordinates share a key
 * per geocoding grid cell, and the others fall back to their stored place name. Labels prefer the
 * resolved reverse-geocoding display name, then the locality, over that name. Legacy names are cut
 * at the first "·", so "West Lake·Gate" groups and displays as "West Lake".
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.LocalAssetEntity

/**
 * POI 聚类键与展示名。
 */
object PlaceClusterLabeler {

    fun clusterDisplayName(legacyPlaceName: String?, geo: GeocodingCacheEntity?): String? {
        if (geo != null && geo.geocodingState == "resolved") {
            geo.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            geo.locality?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // If the part before "·" is blank, the whole trimmed name is used instead, so "·Pier"
        // stays "·Pier".
        return legacyPlaceName?.trim()?.takeIf { it.isNotEmpty() }
            ?.substringBefore("·")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: legacyPlaceName?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun clusterKey(entity: LocalAssetEntity): String? {
        val lat = entity.latitude
        val lng = entity.longitude
        if (lat != null && lng != null) {
            return "loc:${GeocodingGridKey.key(lat, lng)}"
        }
        return legacyClusterKey(entity.placeName)
    }

    private fun legacyClusterKey(placeName: String?): String? {
        val raw = placeName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val name = raw.substringBefore("·").trim().takeIf { it.isNotEmpty() } ?: raw
        return "name:$name"
    }
}
