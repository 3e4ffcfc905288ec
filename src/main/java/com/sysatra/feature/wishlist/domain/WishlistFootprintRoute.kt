/*
 * Pure functions for the footprint confirmation step. Scanned photo clusters, injected clusters
 * and confirmed no-GPS days become one route. That route is grouped into local-day timeline
 * groups, numbered, and turned into map stops and polylines. Places bound to photos and AI
 * suggestion places are matched to scanned clusters as candidate confirmations; unmatched ones
 * become synthetic clusters. The candidates merge into the confirmed map without replacing
 * existing entries. Nothing here keeps state, so each result is recomputed from the current lists,
 * confirmed map and ignored set.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.POISearchItem
import com.sysatra.core.model.WishlistPlaceSuggestionsAnchorResult
import com.sysatra.core.model.WishlistRouteLegDto
import java.time.Instant
import java.time.ZoneId

// 足迹确认页纯逻辑：路线聚类、按天分组、注入、地图站点与折线。

/**
 * 路线聚类：扫描到的 + 注入的聚类，再加上已确认地点的无 GPS 天（以确认地点为坐标）。
 * 同 id 只保留第一个；按首拍时刻升序、id asc 平手。
 */
fun wishlistFootprintRouteClusters(
    scanned: List<WishlistFootprintCluster>,
    injected: List<WishlistFootprintCluster>,
    unlocatedDays: List<WishlistFootprintUnlocatedDay>,
    confirmed: Map<String, WishlistFootprintPlace>,
): List<WishlistFootprintCluster> {
    // A no-GPS day joins the route only once it is confirmed. It then takes the confirmed place's
    // coordinate and city, and its cityKey stays null.
    val placedDays = unlocatedDays.mapNotNull { day ->
        val place = confirmed[day.id] ?: return@mapNotNull null
        WishlistFootprintCluster(
            id = day.id,
            latitude = place.latitude,
            longitude = place.longitude,
            firstTakenAtMillis = day.firstTakenAtMillis,
            media = day.media,
            cityKey = null,
            cityName = place.city,
        )
    }
    // distinctBy keeps the first item in concatenation order, so a scanned cluster wins over an
    // injected one or a placed day with the same id. Ties on time sort by id, so "a" comes before
    // "b" at the same millisecond.
    return (scanned + injected + placedDays)
        .distinctBy { it.id }
        .sortedWith(compareBy({ it.firstTakenAtMillis }, { it.id }))
}

/**
 * 时间线按本地日分组：路线聚类为站点，尚无地点的无 GPS 天为天条目。
 * 组按日升序，组内按时刻、id 排序。
 */
fun wishlistFootprintDayGroups(
    routeClusters: List<WishlistFootprintCluster>,
    unlocatedDays: List<WishlistFootprintUnlocatedDay>,
    confirmed: Map<String, WishlistFootprintPlace>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintDayGroup> {
    // Keeps a no-GPS day already in the route from also showing as a day entry.
    val routeIds = routeClusters.map { it.id }.toSet()
    // Confirmed days are left out as day entries; they appear as stations when present in
    // routeClusters.
    val items: List<WishlistFootprintTimelineItem> =
        routeClusters.map { WishlistFootprintTimelineItem.Station(it) } +
            unlocatedDays
                .filter { it.id !in confirmed && it.id !in routeIds }
                .map { WishlistFootprintTimelineItem.Day(it) }
    // Groups by local date in zone, and the sorted map puts dates in ascending order. Each group
    // id is "day:" followed by the ISO local date. dayStartMillis is that date's start of day in
    // the zone.
    return items
        .groupBy { Instant.ofEpochMilli(it.timeMillis).atZone(zone).toLocalDate() }
        .toSortedMap()
        .map { (date, dayItems) ->
            WishlistFootprintDayGroup(
                id = "day:$date",
                dayStartMillis = date.atStartOfDay(zone).toInstant().toEpochMilli(),
                items = dayItems.sortedWith(compareBy({ it.timeMillis }, { it.id })),
            )
        }
}

/** 至少有一个未忽略的路线聚类已确认到可识别的地点。 */
fun wishlistFootprintCanContinue(
    route: List<WishlistFootprintCluster>,
    confirmed: Map<String, WishlistFootprintPlace>,
    ignored: Set<String>,
): Boolean = route.any { it.id !in ignored && confirmed[it.id]?.identified == true }

/** 整组采纳只处理还没手动确认、也没忽略的聚类。 */
fun wishlistFootprintBulkApplies(
    id: String,
    confirmedIds: Set<String>,
    ignored: Set<String>,
): Boolean = id !in confirmedIds && id !in ignored

/** 整组采纳：取 [WishlistFootprintConfirmSpec.BULK_ADOPT_METERS] 以内最近的地点，没有则 null。 */
fun wishlistFootprintBulkPick(nearby: List<WishlistAddNearbyPlace>): WishlistFootprintPlace? =
    nearby
        .filter { it.distanceMeters <= WishlistFootprintConfirmSpec.BULK_ADOPT_METERS }
        .minByOrNull { it.distanceMeters }
        ?.identified
        ?.wishlistFootprintPlace()

/** 聚类在列表中的序号（从 1 起）。 */
fun wishlistFootprintOrdinals(clusters: List<WishlistFootprintCluster>): Map<String, Int> {
    // Insertion order follows the list. A repeated id keeps its last position, so [a, b, a] gives
    // a=3 and b=2.
    val ordinals = LinkedHashMap<String, Int>()
    clusters.forEachIndexed { index, cluster -> ordinals[cluster.id] = index + 1 }
    return ordinals
}

/** 同组内 [targetId] 的前/后一个未忽略站点；目标不在组内或没有邻居时为 null。 */
fun wishlistFootprintPickerNeighbor(
    targetId: String,
    stations: List<WishlistFootprintCluster>,
    ignored: Set<String>,
    direction: WishlistFootprintPickerDirection,
): WishlistFootprintCluster? {
    // A target missing from the group returns null. Previous scans backwards so the nearest
    // earlier station comes first. For [a, b, c, d] with target c and b ignored, Previous gives a
    // and Next gives d.
    val index = stations.indexOfFirst { it.id == targetId }
    if (index < 0) return null
    val candidates = when (direction) {
        WishlistFootprintPickerDirection.Previous -> stations.subList(0, index).asReversed()
        WishlistFootprintPickerDirection.Next -> stations.subList(index + 1, stations.size)
    }
    return candidates.firstOrNull { it.id !in ignored }
}

/**
 * Copies the candidate's city, and poiId is left to its default.
 */
fun WishlistAddPlaceCandidate.wishlistFootprintPlace(): WishlistFootprintPlace =
    WishlistFootprintPlace(
        sourceKey = sourceKey,
        name = name,
        latitude = latitude,
        longitude = longitude,
        address = address,
        type = type,
        city = city,
    )

/**
 * The search item's id becomes the source key. A poiId that is blank after trimming becomes null,
 * and no city is set.
 */
fun POISearchItem.wishlistFootprintPlace(): WishlistFootprintPlace =
    WishlistFootprintPlace(
        sourceKey = id,
        name = name,
        latitude = latitude,
        longitude = longitude,
        poiId = poiId.trim().ifEmpty { null },
        address = address,
        type = type,
    )

/** 全量改写时取全部候选；增量时只取还没处理过的候选。 */
fun wishlistFootprintInjectionTargets(
    injection: WishlistFootprintInjection,
    handled: Set<String>,
    rewritingAll: Boolean,
): Map<String, WishlistFootprintPlace> =
    if (rewritingAll) injection.candidates else injection.candidates.filterKeys { it !in handled }

/** 已确认的项保持不变，只补入尚未确认的聚类。 */
fun wishlistFootprintMergeConfirmed(
    confirmed: Map<String, WishlistFootprintPlace>,
    targets: Map<String, WishlistFootprintPlace>,
): Map<String, WishlistFootprintPlace> = confirmed + targets.filterKeys { it !in confirmed }

/** 照片-POI 关联 → 落在 [window] 内的含位照片对应的合成足迹点，按拍摄时刻升序。 */
fun wishlistFootprintBoundPlaces(
    links: List<WishlistFootprintLinkFact>,
    stills: List<WishlistGpsStill>,
    window: LongRange,
): List<WishlistFootprintBoundPlace> {
    // Links are deduplicated by equality first. A link is dropped when its media id has no still
    // or the still's time is outside the inclusive window. Duration goes from ms to seconds, so
    // 2500 becomes 2.5.
    val stillsById = stills.associateBy { it.id }
    return links.distinct().mapNotNull { link ->
        val still = stillsById[link.mediaId] ?: return@mapNotNull null
        if (still.takenAtMillis !in window) return@mapNotNull null
        WishlistFootprintBoundPlace(
            poiId = link.poiKey,
            name = link.displayName,
            latitude = still.latitude,
            longitude = still.longitude,
            takenAtMillis = still.takenAtMillis,
            assetId = still.id,
            isVideo = still.isVideo,
            durationSeconds = still.durationMs / 1000.0,
        )
    }.sortedWith(compareBy({ it.takenAtMillis }, { it.assetId }))
}

/**
 * AI 建议 → 每个扫描聚类取 [WishlistFootprintConfirmSpec.ANCHOR_MATCH_METERS] 以内最近的建议地点，
 * 挂在该聚类的首张照片上。
 */
@Suppress("UNUSED_PARAMETER")
fun wishlistFootprintSuggestionPlaces(
    anchors: List<WishlistPlaceSuggestionsAnchorResult>,
    scanned: List<WishlistFootprintCluster>,
    stillsById: Map<String, WishlistGpsStill>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintBoundPlace> {
    // An anchor matches the scanned cluster with the same id, and is skipped if that cluster has
    // no media. Among its places, the nearest within ANCHOR_MATCH_METERS wins. The photo time
    // comes from the still when known, otherwise from the cluster's first time. zone is not read.
    val clusterById = scanned.associateBy { it.id }
    return anchors.mapNotNull { anchor ->
        val cluster = clusterById[anchor.id] ?: return@mapNotNull null
        val media = cluster.media.firstOrNull() ?: return@mapNotNull null
        val place = anchor.places
            .map { it to distanceMeters(cluster.latitude, cluster.longitude, it.lat, it.lng) }
            .filter { (_, meters) -> meters <= WishlistFootprintConfirmSpec.ANCHOR_MATCH_METERS }
            .minByOrNull { (_, meters) -> meters }
            ?.first
            ?: return@mapNotNull null
        WishlistFootprintBoundPlace(
            poiId = place.poiId,
            name = place.name,
            latitude = place.lat,
            longitude = place.lng,
            takenAtMillis = stillsById[media.id]?.takenAtMillis ?: cluster.firstTakenAtMillis,
            assetId = media.id,
            isVideo = media.isVideo,
            durationSeconds = media.durationSeconds,
        )
    }
}

/**
 * 注入：已绑定地点优先于 AI 地点。地点的照片属于某扫描聚类、或在
 * [WishlistFootprintConfirmSpec.ANCHOR_MATCH_METERS] 内有扫描聚类 → 作为该聚类的候选（手动选过的聚类不动）；
 * 否则按 POI 合成新聚类（离手动选点 [WishlistFootprintConfirmSpec.COINCIDENT_METERS] 内的跳过），
 * 最多 [WishlistFootprintConfirmSpec.MAX_INJECTED_PLACES] 个。
 */
fun wishlistFootprintInject(
    bound: List<WishlistFootprintBoundPlace>,
    aiPlaces: List<WishlistFootprintBoundPlace>,
    scanned: List<WishlistFootprintCluster>,
    manual: List<WishlistFootprintManualSelection>,
): WishlistFootprintInjection {
    // Clusters chosen by hand never receive a candidate.
    val manualIds = manual.map { it.clusterId }.toSet()
    val candidates = LinkedHashMap<String, WishlistFootprintPlace>()
    val synthetic = LinkedHashMap<String, MutableList<WishlistFootprintBoundPlace>>()
    // Bound places come before AI places, and only the first candidate per cluster is kept, so a
    // bound place wins a cluster over an AI place.
    for (p in bound + aiPlaces) {
        // A cluster containing the place's photo is used first. Otherwise the nearest scanned
        // cluster within ANCHOR_MATCH_METERS is used, and failing that the result is null.
        val cluster = scanned.firstOrNull { c -> c.media.any { it.id == p.assetId } }
            ?: scanned
                .map { it to distanceMeters(it.latitude, it.longitude, p.latitude, p.longitude) }
                .filter { (_, meters) -> meters <= WishlistFootprintConfirmSpec.ANCHOR_MATCH_METERS }
                .minByOrNull { (_, meters) -> meters }
                ?.first
        if (cluster != null) {
            if (cluster.id !in manualIds && cluster.id !in candidates) candidates[cluster.id] = p.footprintPlace()
            continue
        }
        // An unmatched place close to any manual pick is skipped; the rest are grouped by poiId in
        // first-seen order.
        val coincident = manual.any {
            distanceMeters(it.latitude, it.longitude, p.latitude, p.longitude) <=
                WishlistFootprintConfirmSpec.COINCIDENT_METERS
        }
        if (!coincident) synthetic.getOrPut(p.poiId) { mutableListOf() }.add(p)
    }
    // Only the first MAX_INJECTED_PLACES poi groups, in encounter order, become clusters. Photos
    // are deduplicated by asset and sorted by time, and the cluster sits at its earliest photo.
    // first() cannot fail because every group holds at least one place.
    val newClusters = synthetic.entries.take(WishlistFootprintConfirmSpec.MAX_INJECTED_PLACES).map { (poiId, places) ->
        val ordered = places.distinctBy { it.assetId }.sortedWith(compareBy({ it.takenAtMillis }, { it.assetId }))
        val first = ordered.first()
        // The synthetic id is the prefix plus poiId. A manual pick on that same id suppresses its
        // candidate but not the cluster.
        val id = WishlistFootprintConfirmSpec.SYNTHETIC_CLUSTER_PREFIX + poiId
        if (id !in manualIds) candidates[id] = first.footprintPlace()
        WishlistFootprintCluster(
            id = id,
            latitude = first.latitude,
            longitude = first.longitude,
            firstTakenAtMillis = first.takenAtMillis,
            media = ordered.map { WishlistFootprintMedia(it.assetId, it.isVideo, it.durationSeconds) },
            cityKey = null,
            cityName = null,
        )
    }
    return WishlistFootprintInjection(newClusters, candidates)
}

/**
 * The poi key serves as both the source key and the poi id.
 */
private fun WishlistFootprintBoundPlace.footprintPlace(): WishlistFootprintPlace =
    WishlistFootprintPlace(
        sourceKey = poiId,
        name = name,
        latitude = latitude,
        longitude = longitude,
        poiId = poiId,
    )

/** 地图站点：未忽略的聚类，已确认的用确认地点坐标；没有序号的不出。 */
fun wishlistFootprintMapStops(
    clusters: List<WishlistFootprintCluster>,
    confirmed: Map<String, WishlistFootprintPlace>,
    ignored: Set<String>,
    ordinals: Map<String, Int>,
): List<WishlistFootprintMapStop> =
    clusters.mapNotNull { cluster ->
        if (cluster.id in ignored) return@mapNotNull null
        // Clusters missing from ordinals produce no stop. A confirmed place's coordinate replaces
        // the cluster's own.
        val ordinal = ordinals[cluster.id] ?: return@mapNotNull null
        val place = confirmed[cluster.id]
        WishlistFootprintMapStop(
            clusterId = cluster.id,
            ordinal = ordinal,
            latitude = place?.latitude ?: cluster.latitude,
            longitude = place?.longitude ?: cluster.longitude,
        )
    }

/** 按站点顺序连成一条虚线；不足两站时为空。 */
fun wishlistFootprintStraightLegs(stops: List<WishlistFootprintMapStop>): List<WishlistFootprintRouteLeg> {
    // Fewer stops than WISHLIST_ROUTE_MIN_STOPS gives no line. Otherwise one dashed polyline runs
    // through every stop in order.
    if (stops.size < WISHLIST_ROUTE_MIN_STOPS) return emptyList()
    return listOf(WishlistFootprintRouteLeg(stops.map { it.latitude to it.longitude }, dashed = true))
}

/**
 * 路线预览的各段 → 折线；回退段画虚线。没有折线的段用两端站点连直虚线，站点序号越界则丢弃。
 */
fun wishlistFootprintRouteLegs(
    stops: List<WishlistFootprintMapStop>,
    legs: List<WishlistRouteLegDto>,
): List<WishlistFootprintRouteLeg> =
    legs.mapNotNull { leg ->
        if (leg.polyline.size >= 2) {
            // A leg with at least two points uses its own polyline, dashed only when it is a
            // fallback.
            return@mapNotNull WishlistFootprintRouteLeg(leg.polyline.map { it.lat to it.lng }, dashed = leg.fallback)
        }
        // fromIndex and toIndex index into stops, so stops must be in the order the legs were
        // computed for. An out-of-range index drops the leg.
        val from = stops.getOrNull(leg.fromIndex) ?: return@mapNotNull null
        val to = stops.getOrNull(leg.toIndex) ?: return@mapNotNull null
        WishlistFootprintRouteLeg(listOf(from.latitude to from.longitude, to.latitude to to.longitude), dashed = true)
    }
