/*
 * Decides what one asset needs from geocoding. It returns an empty outcome when coordinates are
 * missing, labels already exist or the cache records a permanent failure. Otherwise it enriches
 * from preloaded data, then calls resolve and enriches again. It asks for a requeue only when both
 * attempts leave labels unset and the cache still shows no permanent failure.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.LocalAssetEntity

suspend fun processGeocodingItem(
    entity: LocalAssetEntity,
    enrich: suspend (LocalAssetEntity) -> LocalAssetEntity,
    resolve: suspend (Double, Double) -> String?,
    loadCached: suspend (Double, Double) -> GeocodingCacheEntity?,
): GeocodingProcessOutcome {
    val lat = entity.latitude ?: return GeocodingProcessOutcome()
    val lon = entity.longitude ?: return GeocodingProcessOutcome()

    if (hasPlaceLabels(entity)) {
        return GeocodingProcessOutcome()
    }

    val cachedBefore = loadCached(lat, lon)
    // A failure becomes permanent at five failed attempts, so a cache entry with four failed
    // attempts still lets processing go on.
    if (isPermanentFailure(cachedBefore)) {
        return GeocodingProcessOutcome()
    }

    val afterPreload = enrich(entity)
    if (hasPlaceLabels(afterPreload)) {
        return outcomeIfChanged(entity, afterPreload)
    }

    // The returned name is not used; only the second enrich call decides whether labels now exist.
    resolve(lat, lon)
    val afterResolve = enrich(entity)
    if (hasPlaceLabels(afterResolve)) {
        return outcomeIfChanged(entity, afterResolve)
    }

    val cachedAfter = loadCached(lat, lon)
    if (isPermanentFailure(cachedAfter)) {
        return GeocodingProcessOutcome()
    }

    return GeocodingProcessOutcome(requeue = true)
}

fun hasPlaceLabels(entity: LocalAssetEntity): Boolean =
    entity.placeName != null && entity.placeClusterDisplayName != null

fun isPermanentFailure(cached: GeocodingCacheEntity?): Boolean =
    cached != null && cached.geocodingState == "failed" && cached.geocodingAttempts >= 5

private fun outcomeIfChanged(
    before: LocalAssetEntity,
    after: LocalAssetEntity,
): GeocodingProcessOutcome {
    // Only a change in either label yields an upsert, so enrichment that changes nothing writes
    // nothing.
    val changed = after.placeName != before.placeName || after.placeClusterDisplayName != before.placeClusterDisplayName
    return if (changed) {
        GeocodingProcessOutcome(upsert = after, emitPostprocess = true)
    } else {
        GeocodingProcessOutcome()
    }
}
