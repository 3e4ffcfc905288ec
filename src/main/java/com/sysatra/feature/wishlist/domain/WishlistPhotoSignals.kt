/*
 * Keeps, per poiKey, the still ids bound to a place and those rejected for it, and uses them to
 * filter candidate photos. The top-level functions match GPS stills to a place by city id, by
 * radius around its anchor points, or by a time window around a visit. wishlistUnboundDeckCards
 * ties these together: it takes visit-window or footprint evidence, masks ids using the signals,
 * then orders, collapses and caps the result at WISHLIST_DECK_CANDIDATE_LIMIT.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import kotlin.math.abs

/**
 * 逐图「已绑地点 / 已拒绝」订正快照。
 */
data class WishlistPhotoSignals(
    /** poiKey ↔ 该点已绑的 stillId 集合 */
    val linksByPoi: Map<String, Set<String>> = emptyMap(),
    /** poiKey ↔ 明确不是该点的 stillId 集合 */
    val rejectedByPoi: Map<String, Set<String>> = emptyMap()
) {
    /** 全部已绑 stillId */
    val boundStillIds: Set<String> = linksByPoi.values.flatten().toSet()

    /** 该 poiKey 是否已有绑定的剧照 */
    fun isBound(poiKey: String): Boolean = poiKey.isNotBlank() && linksByPoi[poiKey].orEmpty().isNotEmpty()

    /**
     * 去掉已绑到给定 poiKey 集合之外地点的剧照；绑到这些 poiKey 上的剧照保留。
     */
    fun freeStills(stills: List<WishlistGpsStill>, cityPoiKeys: Set<String>): List<WishlistGpsStill> {
        // With nothing bound, no still can be removed, so the input list is returned as is.
        if (boundStillIds.isEmpty()) return stills
        val servable = cityPoiKeys.flatMap { linksByPoi[it].orEmpty() }.toSet()
        // Example: still s is bound only to k1. With cityPoiKeys {k1}, s stays; with {k2}, it is
        // dropped. Stills bound to nothing always stay.
        return stills.filterNot { it.id in boundStillIds && it.id !in servable }
    }

    /** 该 poiKey 的拒绝集合 */
    fun rejected(poiKey: String): Set<String> = rejectedByPoi[poiKey].orEmpty()

    companion object {
        val Empty = WishlistPhotoSignals()

        /**
         * 由 (poiKey, stillId) 对构建；绑定只保留可见的剧照，拒绝全部保留。
         */
        fun of(
            links: List<Pair<String, String>>,
            rejects: List<Pair<String, String>>,
            visibleStillIds: Set<String>
        ): WishlistPhotoSignals = WishlistPhotoSignals(
            linksByPoi = links.filter { (_, still) -> still in visibleStillIds }
                .groupBy({ (poi, _) -> poi }, { (_, still) -> still })
                .mapValues { it.value.toSet() },
            rejectedByPoi = rejects.groupBy({ (poi, _) -> poi }, { (_, still) -> still })
                .mapValues { it.value.toSet() }
        )
    }
}

// deck 候选池上限与 evidence strip 上限。
const val WISHLIST_DECK_CANDIDATE_LIMIT: Int = 60

const val WISHLIST_EVIDENCE_STRIP_LIMIT: Int = 8

/**
 * One day in milliseconds. The visit window spans this much before and after the visit time, 48
 * hours in total.
 */
private const val VISIT_WINDOW_MILLIS_EACH_SIDE: Long = 24 * 60 * 60 * 1000L

private fun placeHits(
    points: List<Pair<Double, Double>>,
    radiusOverrideM: Int?,
    placeType: String?,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    index: WishlistAnchorIndex?,
): List<WishlistGpsStill> {
    if (points.isEmpty() || stills.isEmpty()) return emptyList()
    // The given index is reused only if it was built over this exact list instance, because
    // candidateIndices returns positions into stills; otherwise a fresh index is built.
    val still = index?.takeIf { it.stills === stills } ?: WishlistAnchorIndex(stills)
    val judgment = wishlistJudgmentMeters(radiusOverrideM, placeType, listCategory)
    // Records positions already hit, so a photo near several anchors is added once, in the order
    // it was first found.
    val hitIndices = mutableSetOf<Int>()
    val hits = mutableListOf<WishlistGpsStill>()
    points.forEach { (anchorLat, anchorLng) ->
        val span = wishlistPrefilterSpans(anchorLat, judgment.toDouble())
        still.candidateIndices(anchorLat, anchorLng, judgment.toDouble()).forEach { index ->
            if (index in hitIndices) return@forEach
            // 先按经纬度差值预筛（纯剪枝），最终以 distanceMeters 判定命中。
            val photo = stills[index]
            if (abs(photo.latitude - anchorLat) > span.latitude) return@forEach
            if (abs(photo.longitude - anchorLng) > span.longitude) return@forEach
            if (distanceMeters(photo.latitude, photo.longitude, anchorLat, anchorLng) > judgment) return@forEach
            hitIndices += index
            hits += photo
        }
    }
    return hits
}

fun wishlistMatchingStills(
    scope: String,
    cityQid: String,
    points: List<Pair<Double, Double>>,
    radiusOverrideM: Int?,
    placeType: String?,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    index: WishlistAnchorIndex? = null,
): List<WishlistGpsStill> {
    // City scope ignores points and radius. A still matches when its cityQids contain the trimmed
    // id, and a blank id matches nothing.
    val matched = if (scope == "city") {
        val city = cityQid.trim()
        if (city.isEmpty()) return emptyList()
        stills.filter { it.cityQids.contains(city) }
    } else {
        placeHits(points, radiusOverrideM, placeType, listCategory, stills, index)
    }
    // Both scopes return newest first.
    return matched.sortedByDescending { it.takenAtMillis }
}

// 是否存在未被拒绝的匹配照片：city 范围按 cityQid 匹配，否则按各点的判定半径匹配。
fun wishlistHasUnrejectedMatch(
    scope: String,
    cityQid: String,
    points: List<Pair<Double, Double>>,
    radiusOverrideM: Int?,
    placeType: String?,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    index: WishlistAnchorIndex,
    rejected: Set<String>,
): Boolean {
    if (scope == "city") {
        val city = cityQid.trim()
        if (city.isEmpty()) return false
        return stills.any { it.cityQids.contains(city) && it.id !in rejected }
    }
    if (points.isEmpty() || stills.isEmpty()) return false
    val judgment = wishlistJudgmentMeters(radiusOverrideM, placeType, listCategory)
    points.forEach { (anchorLat, anchorLng) ->
        val span = wishlistPrefilterSpans(anchorLat, judgment.toDouble())
        // Same hit test as placeHits, but it returns on the first unrejected hit. The index is
        // used as given, so it must be built over this same stills list.
        index.candidateIndices(anchorLat, anchorLng, judgment.toDouble()).forEach { i ->
            val photo = stills[i]
            if (photo.id !in rejected &&
                abs(photo.latitude - anchorLat) <= span.latitude &&
                abs(photo.longitude - anchorLng) <= span.longitude &&
                distanceMeters(photo.latitude, photo.longitude, anchorLat, anchorLng) <= judgment
            ) return true
        }
    }
    return false
}

// 访问时刻前后 24h 内、且位于任一点 recall 半径内的照片；按与访问时刻的时间差排序，再按 id。
fun wishlistVisitWindowStills(
    points: List<Pair<Double, Double>>,
    visitAtMillis: Long,
    radiusOverrideM: Int?,
    placeType: String?,
    listCategory: String,
    stills: List<WishlistGpsStill>,
): List<WishlistGpsStill> {
    if (points.isEmpty()) return emptyList()
    // Uses the recall radius, not the judgment radius used by the matching functions. It checks
    // every still against every point without an index.
    val radius = wishlistRecallMeters(radiusOverrideM, placeType, listCategory)
    val start = visitAtMillis - VISIT_WINDOW_MILLIS_EACH_SIDE
    val end = visitAtMillis + VISIT_WINDOW_MILLIS_EACH_SIDE
    // Example: visit at time t, with stills at t+1h and t-3h both inside the radius; t+1h sorts
    // first. Stills with an equal time difference fall back to id order.
    return stills.filter { photo ->
        photo.takenAtMillis in start..end && points.any { (lat, lng) ->
            distanceMeters(photo.latitude, photo.longitude, lat, lng) <= radius
        }
    }.sortedWith(compareBy<WishlistGpsStill> { abs(it.takenAtMillis - visitAtMillis) }.thenBy { it.id })
}

// 地点的未绑定 deck 卡：有访问时刻时按访问窗口重新取证据，去掉已绑定与该地点已拒绝的照片。
fun wishlistUnboundDeckCards(
    place: WishlistPlaceDto,
    listCategory: String,
    visitAtMillis: Long?,
    footprintEvidence: List<WishlistGpsStill>,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
): List<WishlistGpsStill> {
    if (place.kind == "collection") return emptyList()
    // When a visit time is present, footprintEvidence is ignored and evidence is recomputed from
    // the window, even if the window finds nothing. The place's category is passed as the place
    // type.
    val seed = visitAtMillis?.let {
        wishlistVisitWindowStills(
            place.points.map { point -> point.lat to point.lng },
            it,
            place.radiusOverrideM,
            place.category,
            listCategory,
            stills,
        )
    } ?: footprintEvidence
    // Masks every still bound to any place, not only to this one, plus the stills rejected for
    // this place's poiId.
    val masked = signals.boundStillIds + signals.rejected(place.poiId)
    // Filtering comes before ordering and collapsing, and the cap is taken afterwards, so
    // WISHLIST_DECK_CANDIDATE_LIMIT counts collapsed units.
    return wishlistDeckCollapseDisplayUnits(
        wishlistPhotoDeckOrder(seed.filterNot { it.id in masked }),
    ).take(WISHLIST_DECK_CANDIDATE_LIMIT)
}
