/*
 * Groups pending geotagged assets into 7-character geohash cells for a batch reverse-geocoding
 * request, then decides per reply whether a result may still be written and how a failed item is
 * handled. Claims are built first and turned into request items. Before a write,
 * passesLateGeocodingCheck re-checks each asset against its claim, because the asset's labels or
 * coordinates may have changed in the meantime. Failure status strings map to three dispositions,
 * and the stop decision and failure plan are derived from that mapping.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.Geohash
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.RegeoBatchItem

/**
 * Claims at most [maxClusters] batch items, grouping pending assets by 7-character geohash cell.
 */
fun claimGeocodingBatchClusters(
    pending: List<LocalAssetEntity>,
    maxClusters: Int = 10,
    excludeMediaIds: Set<Long> = emptySet(),
    excludeClusterIds: Set<String> = emptySet(),
    /** When true, already-labeled assets are claimed as well. */
    includeLabeled: Boolean = false,
): List<GeocodingBatchClusterClaim> {
    if (maxClusters < 1 || pending.isEmpty()) return emptyList()

    // mutableMapOf keeps insertion order, so cells are ordered by the first pending asset seen in
    // each, and take(maxClusters) keeps the earliest cells.
    val byCluster = mutableMapOf<String, MutableList<LocalAssetEntity>>()
    for (asset in pending) {
        if (asset.mediaId in excludeMediaIds) continue
        if (!includeLabeled && !needsGeocodingLabels(asset)) continue
        val lat = asset.latitude ?: continue
        val lon = asset.longitude ?: continue
        val clusterId = Geohash.encode(lat, lon, 7)
        if (clusterId in excludeClusterIds) continue
        byCluster.getOrPut(clusterId) { mutableListOf() }.add(asset)
    }

    return byCluster.entries
        .take(maxClusters)
        .map { (clusterId, members) ->
            val first = members.first()
            // These are non-null because only assets with both coordinates enter the map. The
            // claim's coordinate is its first member's position, not the cell centre.
            val lat = first.latitude!!
            val lon = first.longitude!!
            GeocodingBatchClusterClaim(
                clusterId = clusterId,
                latitude = lat,
                longitude = lon,
                mediaIds = members.map { it.mediaId },
                gridKey = GeocodingGridKey.key(lat, lon),
            )
        }
}

fun toRegeoBatchItems(claims: List<GeocodingBatchClusterClaim>): List<RegeoBatchItem> =
    claims.map { claim ->
        RegeoBatchItem(claim.clusterId, claim.latitude, claim.longitude)
    }

/**
 * Writes only when the asset is still pending, still in this cell, and still near the requested coordinate.
 */
fun passesLateGeocodingCheck(
    entity: LocalAssetEntity?,
    claim: GeocodingBatchClusterClaim,
): Boolean {
    val asset = entity ?: return false
    if (!needsGeocodingLabels(asset)) return false
    val lat = asset.latitude ?: return false
    val lon = asset.longitude ?: return false
    if (Geohash.encode(lat, lon, 7) != claim.clusterId) return false
    // 0.05 degrees is an independent tolerance on each axis around the claim's coordinate, applied
    // after the cell match.
    return kotlin.math.abs(lat - claim.latitude) <= 0.05 &&
        kotlin.math.abs(lon - claim.longitude) <= 0.05
}

fun needsGeocodingLabels(entity: LocalAssetEntity): Boolean =
    entity.latitude != null &&
        entity.longitude != null &&
        (entity.placeName == null || entity.placeClusterDisplayName == null)

/**
 * When [unavailable], waits at least [unavailableCooldownSeconds]; otherwise a positive
 * Retry-After value wins over [defaultSeconds].
 */
fun regeoBatchRetryDelaySeconds(
    retryAfterHeader: Long?,
    defaultSeconds: Long = 2L,
    unavailableCooldownSeconds: Long = 300L,
    unavailable: Boolean = false,
): Long {
    // With unavailable set, a header of 60 gives max(300, 60) = 300, while a header of 600 gives
    // 600. Otherwise a header of 0 or less, or no header, falls back to defaultSeconds.
    if (unavailable) return maxOf(unavailableCooldownSeconds, retryAfterHeader ?: 0L)
    return retryAfterHeader?.takeIf { it > 0L } ?: defaultSeconds
}

/**
 * Null or unrecognized statuses count as retryable, so only these three strings end retries
 * immediately.
 */
fun classifyRegeoBatchItemStatus(status: String?): RegeoBatchItemDisposition =
    when (status) {
        "noResult", "noServerResult" -> RegeoBatchItemDisposition.ServerMiss
        "outOfCoverage" -> RegeoBatchItemDisposition.TerminalStop
        else -> RegeoBatchItemDisposition.Retryable
    }

fun isRegeoBatchServerMiss(status: String?): Boolean =
    classifyRegeoBatchItemStatus(status) == RegeoBatchItemDisposition.ServerMiss

fun shouldStopBatchClusterRetries(
    status: String?,
    attemptsAfterThisFailure: Int,
    maxAttempts: Int = 5,
): Boolean =
    when (classifyRegeoBatchItemStatus(status)) {
        RegeoBatchItemDisposition.ServerMiss,
        RegeoBatchItemDisposition.TerminalStop,
        -> true
        // With maxAttempts 5, the fifth failure (attemptsAfterThisFailure = 5) stops retries, but
        // the fourth does not.
        RegeoBatchItemDisposition.Retryable -> attemptsAfterThisFailure >= maxAttempts
    }

fun planRegeoBatchItemFailure(
    status: String?,
    attemptsAfterThisFailure: Int,
    maxAttempts: Int = 5,
): RegeoBatchFailurePlan {
    val disposition = classifyRegeoBatchItemStatus(status)
    return when (disposition) {
        RegeoBatchItemDisposition.ServerMiss ->
            RegeoBatchFailurePlan(disposition, false, false, true, true, false, false)
        RegeoBatchItemDisposition.TerminalStop ->
            RegeoBatchFailurePlan(disposition, true, false, false, false, false, true)
        RegeoBatchItemDisposition.Retryable -> {
            // Retries stop once the attempt budget is used up.
            val exhausted = attemptsAfterThisFailure >= maxAttempts
            // The positional flags follow the plan's constructor order. For Retryable, the third
            // and sixth flags are true only while attempts remain.
            RegeoBatchFailurePlan(disposition, false, true, !exhausted, false, !exhausted, true)
        }
    }
}
