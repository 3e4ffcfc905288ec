/*
 * Converts a memory timeline's city clusters into wishlist footprint city sources, and parses the
 * JSON string arrays stored for representative overrides. A null timeline or a null byCity gives
 * an empty list of cities. The string parser never throws: invalid JSON, a null array and empty
 * entries all shrink to an empty or shorter list.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintVisitSource

import org.json.JSONArray

/** 将时间线的城市聚类转换为心愿单足迹城市。 */
fun wishlistFootprintCities(timeline: MemoryTimeline?): List<WishlistFootprintCitySource> =
    (timeline?.byCity.orEmpty()).map { city ->
        WishlistFootprintCitySource(
            cityKey = city.cityKey,
            cityName = city.cityName,
            hiddenByUser = city.hiddenByUser,
            representativeRefs = city.representativePhotoRefs,
            visits = city.visits.map { visit ->
                WishlistFootprintVisitSource(
                    id = visit.id,
                    startMillis = visit.startDateMillis,
                    endMillis = visit.endDateMillis,
                    photoRefs = visit.photoRefs,
                    representativeRef = visit.representativePhotoRef.ifEmpty {
                        // A visit with no representative falls back to its first photo, so a visit
                        // with no photos ends up with an empty representativeRef.
                        visit.photoRefs.firstOrNull().orEmpty()
                    },
                    countryName = visit.countryName?.takeIf { it.isNotEmpty() },
                )
            },
        )
    }

/**
 * Any parse failure, e.g. input that is not a JSON array, gives an empty list.
 */
internal fun wishlistFootprintStringList(raw: String): List<String> =
    runCatching { wishlistFootprintStringList(JSONArray(raw)) }.getOrElse { emptyList() }

private fun wishlistFootprintStringList(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Empty entries are skipped, so ["a","","b"] becomes ["a","b"].
            val item = array.optString(index)
            if (item.isNotEmpty()) add(item)
        }
    }
}
