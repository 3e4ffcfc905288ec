package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.Geohash
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.common.GridScrollPerformanceGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.pow
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides whether assets still need geocoding, clears and records server misses and
 * permanent failures, waits for scrolling to settle, classifies errors as transient,
 * applies a backoff, and formats media ids for logs.
 */
@Singleton
class GeocodingQueue @Inject constructor(
    private val database: SysaTraDatabase,
    private val geocodingResolver: PhotoGeocodingResolver,
    private val clusters: GeocodingClusterBook,
) {
    private var throttledCount = 0
    private var backoffUntilMs: Long = 0
    private var lowPriorityPaused = false
    private val queueMutex = Mutex()
    private val serverAttempted = mutableSetOf<Long>()
    private val serverMissMediaIds = mutableSetOf<Long>()

    private suspend fun acceptsGeocodeWork(entity: LocalAssetEntity): Boolean {
        val lat = entity.latitude ?: return false
        val lng = entity.longitude ?: return false
        // An unresolved cluster accepts work even when labels are already present.
        if (clusterNeedsGeocode(entity)) return true
        if (!needsGeocodingLabels(entity)) return false
        val cached = geocodingResolver.loadCached(lat, lng)
        return !isPermanentFailure(cached)
    }

    /**
     * Geocode labels are eligible while their GPS cluster has not been resolved to the
     * current labels version, or may retry after a failed label fetch.
     */
    private suspend fun clusterNeedsGeocode(entity: LocalAssetEntity): Boolean {
        val clusterId = entity.placeClusterId ?: return false
        val cluster = database.geocodingClusterDao().get(clusterId) ?: return false
        if (cluster.geocodingState == "failed" && cluster.geocodingAttempts >= 5) {
            return false
        }
        if (cluster.geocodingState == "resolved" && cluster.geocodingVersion >= 3) {
            return false
        }
        return true
    }

    private suspend fun clearServerMiss(mediaId: Long) {
        queueMutex.withLock {
            // The attempted mark is dropped only for an id recorded as a miss, so that id can be
            // tried on the server again.
            if (serverMissMediaIds.remove(mediaId)) {
                serverAttempted.remove(mediaId)
            }
        }
    }

    private suspend fun markPermanentFailure(entity: LocalAssetEntity) {
        val lat = entity.latitude ?: return
        val lng = entity.longitude ?: return
        geocodingResolver.recordFailure(lat, lng)
        // Without a cluster id, a precision-7 geohash of the point serves as the cluster key.
        val clusterId = entity.placeClusterId ?: Geohash.encode(lat, lng, 7)
        clusters.noteTerminal(clusterId, lat, lng)
    }

    /**
     * Polls every 200ms. Returns true only once scrolling is idle, and false when paused or
     * cancelled.
     */
    private suspend fun waitOutScrollOrStop(): Boolean {
        while (coroutineContext.isActive) {
            if (lowPriorityPaused) return false
            if (!GridScrollPerformanceGate.isScrollInteractionActive()) {
                return true
            }
            delay(200)
        }
        return false
    }

    private fun isTransient(error: Throwable): Boolean {
        // A null message becomes empty, so that error is not transient.
        val message = error.message?.lowercase().orEmpty()
        return message.contains("timeout") ||
            message.contains("network") ||
            message.contains("offline") ||
            message.contains("throttl") ||
            message.contains("unable to resolve") ||
            message.contains("failed to connect")
    }

    private fun applyBackoff() {
        // The exponent stops at 5, so the wait is 2s, 4s, 8s and so on: a count of 2 gives 8s.
        // From a count of 5, 64s is capped to 60s. This method never changes throttledCount.
        val seconds = (2.0.pow(minOf(throttledCount, 5))) * 2.0
        backoffUntilMs = System.currentTimeMillis() +
            (minOf(seconds, 60.0) * 1000.0).toLong()
    }

    private companion object {
        /**
         * Lists at most three ids: five ids log as "mediaCount=5 mediaIds=[a,b,c,…]".
         */
        private fun formatMediaIdsForLog(mediaIds: List<Long>): String =
            if (mediaIds.size <= 3) {
                "mediaCount=${mediaIds.size} mediaIds=[${mediaIds.joinToString(",")}]"
            } else {
                "mediaCount=${mediaIds.size} mediaIds=[${mediaIds.take(3).joinToString(",")},…]"
            }
    }
}
