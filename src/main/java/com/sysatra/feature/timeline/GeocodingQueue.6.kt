package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class GeocodingQueue @Inject constructor(
    private val database: SysaTraDatabase,
    private val enricher: LocalAssetGeocodingEnricher,
    private val geocodingResolver: PhotoGeocodingResolver,
    private val eventBus: LibraryIndexBatchEventBus,
    private val clusters: GeocodingClusterBook,
) {
    private var backoffUntilMs: Long = 0L
    private var throttledCount: Int = 0
    private val queueMutex = Mutex()
    private val queue = ArrayDeque<Long>()
    private val batchInFlight = LinkedHashSet<Long>()
    private val serverMissMediaIds = LinkedHashSet<Long>()

    private companion object {
        // At most three ids are listed: ids 1 to 5 log as "mediaCount=5 mediaIds=[1,2,3,…]".
        private fun formatMediaIdsForLog(mediaIds: List<Long>): String =
            if (mediaIds.size <= 3) {
                "mediaCount=${mediaIds.size} mediaIds=[${mediaIds.joinToString(",")}]"
            } else {
                "mediaCount=${mediaIds.size} mediaIds=[${mediaIds.take(3).joinToString(",")},…]"
            }
    }

    // Geocodes one platform media item, stores the outcome, and either requeues it or clears its server-miss state.
    private suspend fun processPlatform(mediaId: Long) {
        // Ids held by the batch path are skipped so they are not processed twice.
        if (queueMutex.withLock { mediaId in batchInFlight }) return
        val entity = database.localAssetDao()
            .getByMediaIdsSafe(listOf(mediaId))
            .firstOrNull() ?: return
        // Read once, so the resolver and the later clearing act on the same value.
        val isMiss = queueMutex.withLock { mediaId in serverMissMediaIds }
        val outcome = try {
            processGeocodingItem(
                entity = entity,
                enrich = enricher::enrich,
                resolveGeocoding = { lat, lng -> geocodingResolver.resolve(lat, lng, isMiss) },
                tryLoadCached = { lat, lng ->
                    geocodingResolver.loadCached(lat.toDouble(), lng.toDouble())
                },
            )
        } catch (e: Throwable) {
            // Non-transient errors become a permanent-failure outcome and continue below;
            // transient ones back off and requeue without storing anything.
            if (!isTransient(e)) {
                GeocodingProcessOutcome(recordPermanentFailure = true)
            } else {
                throttledCount++
                applyBackoff()
                queueMutex.withLock {
                    // addFirst makes this id the next one retried; the checks keep it from being
                    // queued twice or while the batch path holds it.
                    if (mediaId !in queue && mediaId !in batchInFlight) queue.addFirst(mediaId)
                }
                return
            }
        }
        outcome.upsert?.let { row ->
            val withCluster = withGeohash7Cluster(row)
            database.localAssetDao().upsertAll(listOf(withCluster))
            clusters.adoptPlatformAsset(withCluster)
        }
        if (outcome.emitPostprocess) {
            eventBus.tryEmit(LibraryIndexBatchEvent.PostprocessBatch(listOf(mediaId)))
        }
        if (outcome.recordPermanentFailure) {
            markPermanentFailure(entity)
        }
        if (outcome.requeue) {
            // A requeue for a server-miss item is not retried here; only its miss mark is cleared,
            // so a later pass resolves it without the miss flag.
            if (isMiss) {
                clearServerMiss(mediaId)
                return
            }
            throttledCount++
            applyBackoff()
            queueMutex.withLock {
                if (mediaId !in queue && mediaId !in batchInFlight) queue.addFirst(mediaId)
            }
            return
        }
        if (isMiss) {
            clearServerMiss(mediaId)
        }

        if (outcome.upsert == null &&
            !outcome.requeue &&
            !outcome.recordPermanentFailure &&
            hasPlaceLabels(entity)
        ) {
            if (clusterNeedsGeocode(entity)) {
                val lat = entity.latitude
                val lng = entity.longitude
                val clusterId = entity.placeClusterId
                if (lat != null && lng != null && clusterId != null) {
                    clusters.noteUnresolved(clusterId, lat, lng)
                }
            }
        }

        // Backoff resets only on progress, meaning a stored row or a postprocess event; a bare
        // skip keeps the current backoff.
        if (outcome.upsert != null || outcome.emitPostprocess) {
            throttledCount = 0
            backoffUntilMs = 0L
        }
    }

}
