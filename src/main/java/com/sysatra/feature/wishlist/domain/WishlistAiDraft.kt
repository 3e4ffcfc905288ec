/*
 * Converts an AI draft response into domain stops and numbered map markers, and builds request
 * data (anchors and selected stops) from footprint clusters. wishlistAiDraftConfirmAssignments
 * pairs draft stops with clusters, first by each stop's own clusterId and then by nearest
 * distance. It returns a cluster-id-to-place map of the same shape that
 * wishlistAiDraftSelectedStops takes as its confirmed argument. wishlistAiDraftStopsStillNeeded
 * drops stops whose source key is already present. The remaining helpers compute free quota,
 * expected charges and the used-today count from WishlistAiDraftSpec limits, and classify server
 * status codes.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistAiDraftAnchor
import com.sysatra.core.model.WishlistAiDraftResponse
import com.sysatra.core.model.WishlistAiDraftSelectedStop
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** 标题非空且至少两个停靠点时才可创建草案。 */
internal fun wishlistAiDraftCanCreate(title: String, stopCount: Int): Boolean =
    title.trim().isNotEmpty() && stopCount >= 2

/**
 * The comparison is exact and case-sensitive, so "Footprint", an empty string or any unknown value
 * all become Suggested.
 */
internal fun wishlistAiDraftStopKind(apiValue: String): WishlistAiDraftStopKind =
    if (apiValue == "footprint") WishlistAiDraftStopKind.Footprint else WishlistAiDraftStopKind.Suggested

/**
 * Fields are copied one to one in the response's stop order, with lat and lng renamed and kind
 * mapped through wishlistAiDraftStopKind.
 */
internal fun wishlistAiDraftFrom(response: WishlistAiDraftResponse): WishlistAiDraft =
    WishlistAiDraft(
        title = response.title,
        intro = response.intro,
        stops = response.stops.map { stop ->
            WishlistAiDraftStop(
                sourceKey = stop.sourceKey,
                name = stop.name,
                latitude = stop.lat,
                longitude = stop.lng,
                kind = wishlistAiDraftStopKind(stop.kind),
                address = stop.address,
                type = stop.type,
                blurb = stop.blurb,
                city = stop.city,
                province = stop.province,
                clusterId = stop.clusterId,
            )
        },
    )

/**
 * The ordinal is the 1-based list position, so three stops get 1, 2, 3.
 */
internal fun wishlistAiDraftMapStops(stops: List<WishlistAiDraftStop>): List<WishlistFootprintMapStop> =
    stops.mapIndexed { index, stop ->
        WishlistFootprintMapStop(
            clusterId = stop.sourceKey,
            ordinal = index + 1,
            latitude = stop.latitude,
            longitude = stop.longitude,
        )
    }

/**
 * Each cluster yields one anchor, in input order; firstTakenAtMillis becomes a yyyy-MM-dd date in
 * zone, and a blank city name is sent as null.
 */
internal fun wishlistAiDraftAnchors(
    clusters: List<WishlistFootprintCluster>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistAiDraftAnchor> =
    clusters.map { cluster ->
        WishlistAiDraftAnchor(
            id = cluster.id,
            lat = cluster.latitude,
            lng = cluster.longitude,
            date = wishlistAiDraftDateText(cluster.firstTakenAtMillis, zone).ifEmpty { null },
            cityName = cluster.cityName?.trim()?.ifEmpty { null },
        )
    }

/**
 * The result keeps cluster order.
 */
internal fun wishlistAiDraftSelectedStops(
    clusters: List<WishlistFootprintCluster>,
    confirmed: Map<String, WishlistFootprintPlace>,
    ignored: Set<String>,
): List<WishlistAiDraftSelectedStop> =
    buildList {
        for (cluster in clusters) {
            // A cluster is kept only if it is not ignored, has a confirmed place and that place's
            // trimmed sourceKey is non-blank.
            if (cluster.id in ignored) continue
            val place = confirmed[cluster.id] ?: continue
            val sourceKey = place.sourceKey.trim()
            if (sourceKey.isEmpty()) continue
            // Optional strings are trimmed and blank ones become null, but a blank name is still
            // sent as an empty string.
            add(
                WishlistAiDraftSelectedStop(
                    clusterId = cluster.id,
                    sourceKey = sourceKey,
                    poiId = place.poiId?.trim()?.ifEmpty { null },
                    name = place.name.trim(),
                    address = place.address?.trim()?.ifEmpty { null },
                    type = place.type?.trim()?.ifEmpty { null },
                    lat = place.latitude,
                    lng = place.longitude,
                    city = place.city?.trim()?.ifEmpty { null },
                ),
            )
        }
    }

internal fun wishlistAiDraftStopsStillNeeded(
    alreadyAddedSourceKeys: Set<String>,
    stops: List<WishlistAiDraftStop>,
): List<WishlistAiDraftStop> {
    // The HashSet constructor copies the caller's set, so marking keys as seen leaves the argument
    // unchanged.
    val seen = HashSet<String>(alreadyAddedSourceKeys)
    return buildList {
        for (stop in stops) {
            // add returns false for a key already seen, so only the first stop per key survives:
            // with {a} and stops a, b, b, c the result is b, c. Keys are compared untrimmed.
            if (seen.add(stop.sourceKey)) add(stop)
        }
    }
}

internal fun wishlistAiDraftDateText(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    // Locale.US keeps ASCII digits whatever the device locale; epoch millis 0 in UTC gives
    // "1970-01-01".
    return "%04d-%02d-%02d".format(Locale.US, date.year, date.monthValue, date.dayOfMonth)
}

/**
 * 把 AI 草案停靠点分配到足迹触点（触点 id → place）：
 * 先按停靠点自带的 clusterId 直接匹配，再把没有 clusterId 的停靠点
 * 按距离由近到远回填到尚未占用、且在 [maxMatchMeters] 以内的触点。
 * 每个停靠点与每个触点最多使用一次。
 */
internal fun wishlistAiDraftConfirmAssignments(
    stops: List<WishlistAiDraftStop>,
    clusters: List<WishlistFootprintCluster>,
    maxMatchMeters: Double = WishlistAiDraftSpec.MAX_CONFIRM_BACKFILL_METERS,
): Map<String, WishlistFootprintPlace> {
    if (stops.isEmpty() || clusters.isEmpty()) return emptyMap()
    val clusterById = clusters.associateBy { it.id }
    // Insertion order puts explicit matches first, in stop order, then backfills in ascending
    // distance.
    val assignments = LinkedHashMap<String, WishlistFootprintPlace>()
    val usedStopKeys = HashSet<String>()
    val usedClusterIds = HashSet<String>()

    fun place(stop: WishlistAiDraftStop): WishlistFootprintPlace = WishlistFootprintPlace(
        sourceKey = stop.sourceKey.trim(),
        name = stop.name,
        latitude = stop.latitude,
        longitude = stop.longitude,
        poiId = null,
        address = stop.address,
        type = stop.type,
        city = stop.city,
    )

    // Pass 1: 显式 clusterId —— 仅当匹配到已加载且尚未占用的触点时写入。
    for (stop in stops) {
        val sourceKey = stop.sourceKey.trim()
        // A repeated trimmed sourceKey is skipped, so each key is placed at most once.
        if (sourceKey.isEmpty() || sourceKey in usedStopKeys) continue
        val clusterId = stop.clusterId?.trim().orEmpty()
        // The first stop naming a loaded cluster claims it; later stops naming the same cluster
        // are dropped here.
        if (clusterId.isEmpty() || clusterById[clusterId] == null || clusterId in usedClusterIds) continue
        usedStopKeys += sourceKey
        usedClusterIds += clusterId
        assignments[clusterId] = place(stop)
    }

    // Pass 2: 近邻回填 —— 仅对无 clusterId 的停靠点，找最近且尚未被占用的触点。
    val unassigned = stops.withIndex().filter { (_, stop) ->
        val sourceKey = stop.sourceKey.trim()
        // Stops whose clusterId failed pass 1 (unknown or already taken) are not backfilled,
        // because their clusterId is not blank.
        sourceKey.isNotEmpty() && sourceKey !in usedStopKeys && stop.clusterId.isNullOrBlank()
    }
    val remaining = clusters.withIndex().filter { (_, cluster) -> cluster.id !in usedClusterIds }
    if (unassigned.isEmpty() || remaining.isEmpty()) return assignments

    // Offsets index into unassigned and remaining, not the original lists.
    data class Pairing(val stopOffset: Int, val clusterOffset: Int, val meters: Double)

    // Every in-range stop–cluster pair is listed; sorting ties on offsets makes the greedy pick
    // deterministic.
    val pairings = buildList {
        for ((stopOffset, indexedStop) in unassigned.withIndex()) {
            val stop = indexedStop.value
            for ((clusterOffset, indexedCluster) in remaining.withIndex()) {
                val cluster = indexedCluster.value
                val meters = distanceMeters(
                    lat1 = stop.latitude,
                    lng1 = stop.longitude,
                    lat2 = cluster.latitude,
                    lng2 = cluster.longitude,
                )
                // The limit is inclusive: a pair exactly maxMatchMeters apart still qualifies.
                if (meters <= maxMatchMeters) add(Pairing(stopOffset, clusterOffset, meters))
            }
        }
    }.sortedWith(compareBy({ it.meters }, { it.stopOffset }, { it.clusterOffset }))

    val backfillStops = HashSet<Int>()
    val backfillClusters = HashSet<Int>()
    // Greedy by global shortest pair: with S1–C1 100 m, S2–C1 50 m and S1–C2 300 m, S2 takes C1,
    // S1–C1 is skipped and S1 takes C2.
    for (pairing in pairings) {
        if (pairing.stopOffset in backfillStops || pairing.clusterOffset in backfillClusters) continue
        val stop = unassigned[pairing.stopOffset].value
        val cluster = remaining[pairing.clusterOffset].value
        val sourceKey = stop.sourceKey.trim()
        // Two unassigned stops can share a trimmed key under different offsets, so this check
        // stops the second one from also being placed.
        if (sourceKey in usedStopKeys || cluster.id in usedClusterIds) continue
        backfillStops += pairing.stopOffset
        backfillClusters += pairing.clusterOffset
        usedStopKeys += sourceKey
        usedClusterIds += cluster.id
        assignments[cluster.id] = place(stop)
    }
    return assignments
}

/** 免费额度内吃免费，用满后吃付费。 */
internal fun wishlistDraftCreditKind(freeRemaining: Int): WishlistDraftCreditKind =
    if (freeRemaining > 0) WishlistDraftCreditKind.Free else WishlistDraftCreditKind.Paid

/** 本地按当日用量算出剩余免费次数（不小于 0）。 */
internal fun wishlistDraftFreeRemaining(usedToday: Int, limit: Int = WishlistAiDraftSpec.DAILY_FREE_LIMIT): Int =
    (limit - usedToday.coerceAtLeast(0)).coerceAtLeast(0)

/** 预期扣点：免费剩余时 0，否则 1。 */
internal fun wishlistDraftExpectedCredits(freeRemaining: Int): Int =
    if (freeRemaining > 0) 0 else WishlistAiDraftSpec.COST_PER_GENERATION

/** 剩余积分是否够一次付费生成（>= 单次扣点）。 */
internal fun wishlistDraftHasEnoughCredits(remaining: Int): Boolean =
    remaining >= WishlistAiDraftSpec.COST_PER_GENERATION

/** 服务端 429 且错误文本含 insufficient 时视为积分不足。 */
internal fun wishlistDraftCreditInsufficient(statusCode: Int, errorText: String?): Boolean =
    statusCode == 429 && errorText.orEmpty().contains("insufficient", ignoreCase = true)

/** 按服务端返回的剩余免费次数或本次扣点，同步当日已用次数。 */
internal fun wishlistDraftSyncUsed(
    usedToday: Int,
    creditsCharged: Int,
    serverFreeRemaining: Int?,
    limit: Int = WishlistAiDraftSpec.DAILY_FREE_LIMIT,
): Int = when {
    // The server count wins: with limit 5 and 2 remaining, used becomes 3; a negative count is
    // treated as 0, giving 5.
    serverFreeRemaining != null -> (limit - serverFreeRemaining.coerceAtLeast(0)).coerceAtLeast(0)
    // No charge means the free quota paid for this run, so one more is counted; a charge means
    // free runs were used up, so used jumps to limit.
    creditsCharged == 0 -> usedToday.coerceAtLeast(0) + 1
    else -> limit
}

/**
 * Only status 409 counts as a credit mismatch.
 */
internal fun wishlistDraftCreditMismatch(statusCode: Int): Boolean = statusCode == 409

/** 服务端生成失败的错误分类：422 且含 no candidates 时为无候选，其余为失败。 */
internal fun wishlistAiDraftRemoteFailure(statusCode: Int, errorText: String?): WishlistAiDraftFailure = when {
    // The match is a case-insensitive substring; a null errorText never matches, giving Failed.
    statusCode == 422 && errorText.orEmpty().contains("no candidates", ignoreCase = true) -> WishlistAiDraftFailure.NoCandidates
    else -> WishlistAiDraftFailure.Failed
}
