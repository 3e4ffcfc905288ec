/*
 * Builds the place text that photo search matches against, plus the matcher itself. For each
 * photo, the geocoding entry for its grid cell supplies the region fields. These are merged with
 * the asset's stored name into one space-joined string keyed by media id. Photos that yield no
 * text get no entry in the map.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey

/**
 * 合并资产地名与逆地理层级，生成去重（忽略大小写）后的搜索文本。
 */
fun buildPlaceSearchText(
    assetPlaceName: String? = null,
    displayName: String? = null,
    locality: String? = null,
    subAdministrativeArea: String? = null,
    administrativeArea: String? = null,
    country: String? = null,
): String? {
    val parts = listOf(
        assetPlaceName,
        displayName,
        locality,
        subAdministrativeArea,
        administrativeArea,
        country,
    )
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .fold(ArrayList<String>(6)) { acc, part ->
            if (acc.none { it.equals(part, ignoreCase = true) }) acc.add(part)
            acc
        }
    return parts.takeIf(List<String>::isNotEmpty)?.joinToString(" ")
}

/** 搜索匹配：拉丁关键词按完整词匹配，避免「China」命中「Chinatown」。 */
fun placeTextContains(needle: String, haystack: String): Boolean {
    val n = needle.trim()
    if (n.isEmpty() || haystack.isEmpty()) return false
    // Only needles containing an ASCII letter are matched on word boundaries, so "China" fails on
    // "Chinatown" because "t" continues the word. A needle of only CJK characters falls through to
    // a plain substring search.
    return if (n.any { it in 'A'..'Z' || it in 'a'..'z' }) {
        Regex("""\b${Regex.escape(n)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(haystack)
    } else {
        haystack.contains(n, ignoreCase = true)
    }
}

fun placeSearchTextsForPhotos(
    photos: List<TimelinePhoto>,
    resolvedByGrid: Map<String, GeocodingCacheEntity>,
    placeNameByMediaId: Map<Long, String>,
): Map<Long, String> {
    if (photos.isEmpty()) return emptyMap()
    val map = HashMap<Long, String>(photos.size)
    for (photo in photos) {
        val lat = photo.latitude
        val lng = photo.longitude
        // A photo missing either coordinate gets no geocoding fields, only its stored name.
        val geo = if (lat != null && lng != null) {
            resolvedByGrid[GeocodingGridKey.key(lat, lng)]
        } else {
            null
        }
        val placeName = placeNameByMediaId[photo.id]
        buildPlaceSearchText(
            assetPlaceName = placeName,
            displayName = geo?.displayName,
            locality = geo?.locality,
            subAdministrativeArea = geo?.subAdministrativeArea,
            administrativeArea = geo?.adminArea,
            country = geo?.country,
        )?.let { map[photo.id] = it }
    }
    return map
}
