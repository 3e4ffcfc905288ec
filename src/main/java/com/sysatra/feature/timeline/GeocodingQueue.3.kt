package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class GeocodingQueue
    @Inject
    constructor(
        private val database: SysaTraDatabase,
    ) {
        private val queueMutex = Mutex()
        private val queue = ArrayDeque<Long>()
        private val batchInFlight = LinkedHashSet<Long>()
        private val serverAttempted = LinkedHashSet<Long>()
        private var batchEnabled = true

        // Zero lets the first batch start at once.
        private var lastBatchStartedAtMs = 0L
        private var batchBlockedUntilMs = 0L

        private suspend fun runBatchWorker() {
            while (currentCoroutineContext().isActive && batchEnabled) {
                if (!waitOutScrollOrStop()) {
                    return
                }
                val now = System.currentTimeMillis()
                if (now < batchBlockedUntilMs) {
                    delay(batchBlockedUntilMs - now)
                    continue
                }
                // Start at most one batch per second.
                if (now - lastBatchStartedAtMs < 1000L) {
                    // For example, a batch started 400 ms ago means a 600 ms wait.
                    delay(1000L - (now - lastBatchStartedAtMs))
                    continue
                }
                val claims = claimNextBatch()
                if (claims == null) {
                    // Claims came back empty while ids remain queued, so every remaining id is in
                    // flight or already attempted. Stop instead of spinning; refill only when the
                    // queue is fully drained.
                    val empty = queueMutex.withLock { queue.isEmpty() }
                    if (!empty) {
                        return
                    }
                    val refilled = refillUnfinishedNow()
                    if (refilled == 0) {
                        return
                    }
                    Log.i("GeocodingQueue", "geocode worker refilled clusters=$refilled")
                } else {
                    // Stamped after claiming, so the time spent claiming is not counted against
                    // the next batch.
                    lastBatchStartedAtMs = System.currentTimeMillis()
                    processBatchClaims(claims)
                    delay(1000L)
                }
            }
        }

        private suspend fun claimNextBatch(): List<GeocodingBatchClusterClaim>? {
            val queuedMediaIds =
                queueMutex.withLock {
                    queue
                        .filterNot { mediaId ->
                            batchInFlight.contains(mediaId) || serverAttempted.contains(mediaId)
                        }
                        .toList()
                }
            if (queuedMediaIds.isEmpty()) {
                return null
            }
            val entitiesByMediaId = database.localAssetDao().getByMediaIdsSafe(queuedMediaIds)
            val foundMediaIds = entitiesByMediaId.map { it.mediaId }.toSet()
            // Ids missing from the local database or rejected for geocoding are dropped from the queue.
            val filterOut = queuedMediaIds.filterTo(mutableSetOf()) { it !in foundMediaIds }
            val eligibleEntities =
                entitiesByMediaId.filter { entity ->
                    if (acceptsGeocodeWork(entity)) true
                    else {
                        filterOut += entity.mediaId
                        false
                    }
                }
            if (filterOut.isNotEmpty()) {
                queueMutex.withLock { queue.removeAll { it in filterOut } }
            }
            val claims =
                claimGeocodingBatchClusters(
                    entities = eligibleEntities,
                    maxAssets = 10,
                    excluded = queueMutex.withLock { batchInFlight.toSet() },
                    requireLocalLocationInfo = true,
                )
            if (claims.isNotEmpty()) {
                val claimedIds = claims.flatMap { it.mediaIds }.toSet()
                // Move ids to in-flight and out of the queue under one lock, so no other claim can
                // take them in between.
                queueMutex.withLock {
                    batchInFlight += claimedIds
                    queue.removeAll { it in claimedIds }
                }
                return claims
            }
            // No cluster formed, so mark the eligible ids as attempted. Later claims then skip
            // them instead of retrying the same ids every cycle.
            val attemptedFromLocalDb = queuedMediaIds.filterNot { it in filterOut }
            if (attemptedFromLocalDb.isEmpty()) {
                return null
            }
            queueMutex.withLock {
                serverAttempted += attemptedFromLocalDb
            }
            return null
        }

    }
