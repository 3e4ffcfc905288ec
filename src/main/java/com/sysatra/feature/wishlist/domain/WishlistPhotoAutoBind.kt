/*
 * Decides which GPS-tagged local photos count as proof that the user visited places saved in a
 * wishlist, and separately turns photo-session place names into photo bindings. On the coordinate
 * path, places become subjects with anchor coordinates, and POIs that are already linked or that
 * the user unbound are skipped. wishlistPhotoEvidenceDecisions finds photos within 200 m of each
 * anchor, then each target claims photos through tier rules: Lodging needs overnight evidence and
 * Place needs a stay window. On the name path, catalogs feed the id and unique-name lookups, which
 * match session summaries to POIs. On both paths a shared assigned set means a photo is bound at
 * most once, and earlier targets or summaries take contested photos first.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlacesBatchPlaceDto
import java.time.Instant
import java.time.ZoneId

/**
 * 想去从相册自动搜图：在用户已保存的目录里，用「照片 GPS ↔ 地点坐标距离」核对本机照片是否真来过。
 */

internal fun wishlistNormalizedPlaceName(raw: String): String = raw.trim().lowercase()

/**
 * Returns the trimmed text before the first ';', so "A;B" gives "A" and " ;x" gives null; blank or
 * null input also gives null.
 */
internal fun wishlistPlaceTypeTopLevel(placeType: String?): String? {
    val primary = placeType?.trim().orEmpty()
    if (primary.isEmpty()) return null
    return primary.split(';', limit = 2).first().trim().takeIf { it.isNotEmpty() }
}

/**
 * The category is matched after trimming and lowercasing, so "Hotel " counts as hotel; null and
 * every other value fall to Place.
 */
internal fun wishlistPhotoEvidenceListTier(listCategory: String?): WishlistPhotoEvidenceTier =
    when (listCategory?.trim()?.lowercase()) {
        "hotel" -> WishlistPhotoEvidenceTier.Lodging
        "food" -> WishlistPhotoEvidenceTier.Excluded
        else -> WishlistPhotoEvidenceTier.Place
    }

internal fun wishlistPhotoEvidenceTier(
    placeCategory: String?,
    listTier: WishlistPhotoEvidenceTier,
): WishlistPhotoEvidenceTier {
    // A POI's own category can only raise the tier to Lodging; otherwise the list's tier,
    // including Excluded, stays.
    if (wishlistPlaceTypeTopLevel(placeCategory) == "住宿服务") {
        return WishlistPhotoEvidenceTier.Lodging
    }
    return listTier
}

/**
 * The skip set holds trimmed, non-blank user-unbound keys plus every non-blank POI key that
 * already has at least one linked asset; linked keys are added untrimmed.
 */
internal fun wishlistAutoBindSkippedPoiKeys(
    linksByPoi: Map<String, Set<String>>,
    userUnboundPoiKeys: Set<String>,
): Set<String> = buildSet {
    userUnboundPoiKeys.forEach { key ->
        key.trim().takeIf(String::isNotEmpty)?.let(::add)
    }
    linksByPoi.forEach { (poiKey, assetIds) ->
        if (assetIds.isNotEmpty() && poiKey.isNotBlank()) add(poiKey)
    }
}

internal fun wishlistPhotoEvidenceDecisions(
    subjects: List<WishlistPhotoEvidenceSubject>,
    samples: List<WishlistGpsStill>,
    listTier: WishlistPhotoEvidenceTier,
    alreadyBoundAssetIds: Set<String>,
    skippedPoiKeys: Set<String>,
    rejectedAssetIdsByPoi: Map<String, Set<String>> = emptyMap(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistPhotoEvidenceDecision> {
    // Each early return below yields an empty list: an Excluded list, no unbound photos left, or
    // no target with anchors that is not skipped.
    if (listTier == WishlistPhotoEvidenceTier.Excluded) return emptyList()

    val aligned = samples.filter { it.id !in alreadyBoundAssetIds }
    if (aligned.isEmpty()) return emptyList()

    val targets = subjects.filter { subject ->
        subject.anchors.isNotEmpty() && subject.poi.key !in skippedPoiKeys
    }
    if (targets.isEmpty()) return emptyList()

    // The index narrows the search, but each returned index is still checked with distanceMeters ≤
    // 200, so a photo is kept only if it lies within 200 m of at least one anchor; seen stops a
    // photo near several anchors from being counted twice.
    val index = WishlistAnchorIndex(aligned)

    // 每个目标先单独取锚点 200 米内的候选照片。
    val candidateByTarget = targets.map { subject ->
        val seen = HashSet<Int>()
        for ((lat, lng) in subject.anchors) {
            for (i in index.candidateIndices(lat, lng, 200.0)) {
                if (i in seen) continue
                val sample = aligned[i]
                if (distanceMeters(sample.latitude, sample.longitude, lat, lng) <= 200.0) {
                    seen += i
                }
            }
        }
        // Sorting the indices keeps each target's candidates in the same order as the input
        // samples.
        seen.sorted().map { aligned[it] }
    }

    // assigned starts with the photos that are already bound, and targets are handled in subject
    // order. A photo near two targets therefore goes to the first one that qualifies with it. A
    // target that fails returns early and leaves its photos available to later targets.
    val assigned = alreadyBoundAssetIds.toMutableSet()
    val decisions = mutableListOf<WishlistPhotoEvidenceDecision>()
    targets.forEachIndexed { ti, subject ->
        val rejected = rejectedAssetIdsByPoi[subject.poi.key].orEmpty()
        val available = candidateByTarget[ti].filter { it.id !in assigned && it.id !in rejected }
        val qualifying = wishlistQualifyingAssetIds(
            matched = available,
            tier = wishlistPhotoEvidenceTier(subject.poi.category, listTier),
            zone = zone,
        ) ?: return@forEachIndexed
        assigned += qualifying
        decisions += WishlistPhotoEvidenceDecision(subject.poi, qualifying)
    }
    return decisions
}

/**
 * Returns null when the tier's rule fails; otherwise at most 8 asset ids.
 */
internal fun wishlistQualifyingAssetIds(
    matched: List<WishlistGpsStill>,
    tier: WishlistPhotoEvidenceTier,
    zone: ZoneId,
): List<String>? = when (tier) {
    WishlistPhotoEvidenceTier.Excluded -> null
    WishlistPhotoEvidenceTier.Lodging -> {
        // Lodging needs at least 3 matched photos plus overnight evidence, and then takes the 8
        // earliest by time, with ties broken by id.
        if (matched.size < 3) null
        else if (!wishlistHasOvernightEvidence(matched.map { it.takenAtMillis }, zone)) null
        else {
            matched
                .sortedWith(compareBy<WishlistGpsStill> { it.takenAtMillis }.thenBy { it.id })
                .take(8)
                .map { it.id }
        }
    }
    WishlistPhotoEvidenceTier.Place -> {
        // Place takes the first time window that holds two or more photos and keeps at most 8 of
        // them.
        wishlistPlaceStayWindow(matched)?.take(8)?.map { it.id }
    }
}

/**
 * Empty input is false. Dates and hours are read in the given zone, so the same timestamps can
 * pass in one zone and fail in another.
 */
internal fun wishlistHasOvernightEvidence(takenAtMillis: List<Long>, zone: ZoneId): Boolean {
    if (takenAtMillis.isEmpty()) return false
    val instants = takenAtMillis.map { Instant.ofEpochMilli(it).atZone(zone) }
    // Photos on two local dates count, for example 23:30 and 00:10 the next day. Otherwise one
    // photo taken from 00:00 to 05:59 is enough.
    if (instants.map { it.toLocalDate() }.toSet().size >= 2) return true
    return instants.any { it.hour in 0..5 }
}

/**
 * Photos are sorted by time, then id, and each photo in turn opens an inclusive 6-hour window. The
 * first window that holds at least two photos is returned. Example: photos at 0 h, 7 h and 10 h
 * give a window of one photo from 0 h and then {7 h, 10 h}, which is returned. Fewer than two
 * photos, or no two within 6 h, gives null.
 */
internal fun wishlistPlaceStayWindow(samples: List<WishlistGpsStill>): List<WishlistGpsStill>? {
    val sorted = samples.sortedWith(compareBy<WishlistGpsStill> { it.takenAtMillis }.thenBy { it.id })
    val windowMillis = 6L * 60 * 60 * 1000
    for (start in sorted.indices) {
        val base = sorted[start].takenAtMillis
        val inWindow = sorted.filter { it.takenAtMillis in base..base + windowMillis }
        if (inWindow.size >= 2) return inWindow
    }
    return null
}

/**
 * City-scoped places are skipped. Collection points are grouped by trimmed poiId, and the first
 * label seen names each group. All coordinates in a group become its anchors. Points without an id
 * or a label are dropped, and collection subjects carry no category, so their tier comes only from
 * the list.
 */
internal fun wishlistPhotoEvidenceSubjects(places: List<WishlistPlaceDto>): List<WishlistPhotoEvidenceSubject> =
    buildList {
        places.forEach { place ->
            if (place.scope == "city") return@forEach
            if (place.kind == "collection") {
                val byId = linkedMapOf<String, Pair<String, MutableList<Pair<Double, Double>>>>()
                place.points.forEach { point ->
                    val id = point.poiId.trim()
                    val name = point.label.trim()
                    if (id.isEmpty() || name.isEmpty()) return@forEach
                    byId.getOrPut(id) { name to mutableListOf() }.second.add(point.lat to point.lng)
                }
                byId.forEach { (id, data) ->
                    add(WishlistPhotoEvidenceSubject(WishlistNamedPoi(id, data.first), data.second))
                }
                return@forEach
            }
            val id = place.poiId.trim()
            val name = place.displayName.trim()
            // A single place needs an id, a name and at least one point, because points become the
            // anchors.
            if (id.isEmpty() || name.isEmpty() || place.points.isEmpty()) return@forEach
            add(
                WishlistPhotoEvidenceSubject(
                    WishlistNamedPoi(id, name, category = place.category),
                    place.points.map { it.lat to it.lng },
                ),
            )
        }
    }

/**
 * Builds the catalog used for name matching. Unlike the subjects, city-scoped places are kept
 * here. Duplicate ids are removed only within one collection, not across places.
 */
internal fun wishlistCatalogNamedPois(places: List<WishlistPlaceDto>): List<WishlistNamedPoi> =
    buildList {
        places.forEach { place ->
            if (place.kind == "collection") {
                val seen = linkedSetOf<String>()
                wishlistCollectionMembers(place).forEach { member ->
                    val id = member.poiId.trim()
                    val name = member.name.trim()
                    if (id.isNotEmpty() && name.isNotEmpty() && seen.add(id)) {
                        add(WishlistNamedPoi(key = id, displayName = name))
                    }
                }
                return@forEach
            }
            val poiId = place.poiId.trim()
            val name = place.displayName.trim()
            if (poiId.isNotEmpty() && name.isNotEmpty()) {
                add(WishlistNamedPoi(key = poiId, displayName = name, category = place.category))
            }
        }
    }

/**
 * Batch variant: collections use their points, and a single place without a display name falls
 * back to its first non-blank point label. Its category comes from the first point, or is empty
 * when there are no points.
 */
internal fun wishlistBatchCatalogNamedPois(places: List<WishlistPlacesBatchPlaceDto>): List<WishlistNamedPoi> =
    buildList {
        places.forEach { place ->
            if (place.kind == "collection") {
                val seen = linkedSetOf<String>()
                place.points.forEach { point ->
                    val id = point.poiId.trim()
                    val name = point.label.trim()
                    if (id.isNotEmpty() && name.isNotEmpty() && seen.add(id)) {
                        add(WishlistNamedPoi(key = id, displayName = name))
                    }
                }
                return@forEach
            }
            val poiId = place.poiId.trim()
            if (poiId.isEmpty()) return@forEach
            val pointLabel = place.points.firstOrNull { it.label.isNotBlank() }?.label?.trim().orEmpty()
            val name = place.displayName.trim().ifEmpty { pointLabel }
            if (name.isNotEmpty()) {
                add(
                    WishlistNamedPoi(
                        key = poiId,
                        displayName = name,
                        category = place.points.firstOrNull()?.category.orEmpty(),
                    ),
                )
            }
        }
    }

/**
 * The first entry for each trimmed key wins, and later duplicates are ignored.
 */
internal fun wishlistPoiById(catalog: List<WishlistNamedPoi>): Map<String, WishlistNamedPoi> {
    val out = linkedMapOf<String, WishlistNamedPoi>()
    catalog.forEach { poi ->
        val id = poi.key.trim()
        if (id.isNotEmpty() && id !in out) {
            out[id] = poi
        }
    }
    return out
}

/** 会话里的地点名只有在清单里唯一时才兜底；同名但不同 POI 的名字不收录。 */
internal fun wishlistUniquePoiByName(catalog: List<WishlistNamedPoi>): Map<String, WishlistNamedPoi> =
    catalog.groupBy { wishlistNormalizedPlaceName(it.displayName) }
        .mapNotNull { (name, items) ->
            if (name.isEmpty()) null else {
                // Entries that repeat the same POI key still count as unique; the first of them is
                // kept.
                val candidate = items.first()
                candidate.takeIf { items.map(WishlistNamedPoi::key).toSet().size == 1 }?.let { name to it }
            }
        }.toMap()

internal fun wishlistMatchedSessionPoi(
    summary: WishlistSessionPlaceSummary,
    catalogById: Map<String, WishlistNamedPoi>,
    uniquePoiByName: Map<String, WishlistNamedPoi>,
    resolvedPoiIdByName: Map<String, String>,
): WishlistNamedPoi? {
    // A resolved id is used only if catalogById holds it; otherwise the name falls back to the
    // unique-name map. Both maps are looked up by the trimmed, lowercased name.
    val name = wishlistNormalizedPlaceName(summary.displayName)
    if (name.isEmpty()) return null
    val resolved = resolvedPoiIdByName[name]?.let { catalogById[it] }
    return resolved ?: uniquePoiByName[name]
}

/**
 * Hits are grouped by normalized name, and the first trimmed label is kept as the display name.
 * Latitude, longitude and sourceKey are each filled from the first hit that has a value. Hits with
 * a blank label or asset id are dropped.
 */
internal fun wishlistSessionPlaceSummaries(hits: List<WishlistSessionPlaceHit>): List<WishlistSessionPlaceSummary> {
    data class Acc(
        var displayName: String,
        val assetIds: LinkedHashSet<String>,
        val sessionIds: LinkedHashSet<String>,
        var latitude: Double?,
        var longitude: Double?,
        var sourceKey: String?,
    )

    val byName = linkedMapOf<String, Acc>()
    for (hit in hits) {
        val label = hit.placeName.trim()
        val assetId = hit.assetId.trim()
        if (label.isEmpty() || assetId.isEmpty()) continue
        val normalized = wishlistNormalizedPlaceName(label)
        val acc = byName.getOrPut(normalized) {
            Acc(label, linkedSetOf(), linkedSetOf(), hit.latitude, hit.longitude, hit.sourceKey?.trim()?.takeIf(String::isNotEmpty))
        }
        acc.assetIds += assetId
        if (hit.sessionId.isNotBlank()) acc.sessionIds += hit.sessionId
        if (acc.latitude == null) acc.latitude = hit.latitude
        if (acc.longitude == null) acc.longitude = hit.longitude
        if (acc.sourceKey.isNullOrBlank()) acc.sourceKey = hit.sourceKey?.trim()?.takeIf(String::isNotEmpty)
    }
    return byName.map { (_, acc) ->
        val summary = WishlistSessionPlaceSummary(
            displayName = acc.displayName,
            assetIds = acc.assetIds.toList(),
            latitude = acc.latitude,
            longitude = acc.longitude,
            sourceKey = acc.sourceKey,
        )
        summary
    }.sortedWith(
        compareByDescending<WishlistSessionPlaceSummary> { summary ->
            byName.getValue(wishlistNormalizedPlaceName(summary.displayName)).sessionIds.size
        }.thenBy { wishlistNormalizedPlaceName(it.displayName) },
    )
}

/**
 * 按会话地点名匹配清单地点，为其中尚未绑定的照片生成绑定；被压制的地点跳过。
 * 同一地点可从多个会话摘要重复命中。
 */
internal fun wishlistSessionPromotions(
    summaries: List<WishlistSessionPlaceSummary>,
    catalogById: Map<String, WishlistNamedPoi>,
    uniquePoiByName: Map<String, WishlistNamedPoi>,
    resolvedPoiIdByName: Map<String, String>,
    alreadyBoundAssetIds: Set<String>,
    suppressedPoiKeys: Set<String> = emptySet(),
): List<Pair<WishlistNamedPoi, String>> {
    // With no summaries, or with both lookups empty, nothing can match.
    if (summaries.isEmpty() || (catalogById.isEmpty() && uniquePoiByName.isEmpty())) return emptyList()
    val assigned = alreadyBoundAssetIds.toMutableSet()
    val decisions = mutableListOf<Pair<WishlistNamedPoi, String>>()
    for (summary in summaries) {
        val poi = wishlistMatchedSessionPoi(summary, catalogById, uniquePoiByName, resolvedPoiIdByName)
            ?: continue
        if (poi.key in suppressedPoiKeys) continue
        for (assetId in summary.assetIds) {
            val id = assetId.trim()
            // add fails for photos that are already bound or that an earlier summary claimed.
            // Summaries seen in more sessions therefore take shared photos first, and each asset
            // id appears in at most one pair.
            if (id.isEmpty() || !assigned.add(id)) continue
            decisions += poi to id
        }
    }
    return decisions
}
