package com.sysatra.feature.timeline

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.LinkedHashSet
import kotlin.coroutines.coroutineContext

@Singleton
class GeocodingQueue @Inject constructor(
    private val geocodingResolver: PhotoGeocodingResolver,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val queueMutex = Mutex()
    private val queue = ArrayDeque<Long>()
    private val batchInFlight = LinkedHashSet<Long>()
    private val serverAttempted = LinkedHashSet<Long>()
    private val serverMissMediaIds = LinkedHashSet<Long>()
    private var batchEnabled = false
    private var backoffUntilMs = 0L

    private suspend fun handleBatchItemFailure(claim: GeocodingBatchClusterClaim, status: String) {
        // Only retryable statuses count towards the attempt limit
        val attempts = when (classifyRegeoBatchItemStatus(status)) {
            RegeoBatchItemDisposition.Retryable ->
                geocodingResolver.recordAttemptFailure(claim.latitude, claim.longitude)
            else -> 0
        }
        val plan = planRegeoBatchItemFailure(status, attempts)
        if (plan.recordTerminalFailure) {
            geocodingResolver.recordTerminalFailure(claim.latitude, claim.longitude)
        }
        queueMutex.withLock {
            // Claimed ids leave the in-flight set on every outcome, so either the platform worker
            // or a later batch can pick them up again.
            batchInFlight.removeAll(claim.mediaIds.toSet())
            if (plan.markServerMiss) {
                serverMissMediaIds.addAll(claim.mediaIds)
            }
            if (plan.requeueForPlatform) {
                // Marking them server-attempted lets the platform worker take them while batching
                // is enabled.
                serverAttempted.addAll(claim.mediaIds)
                for (mediaId in claim.mediaIds) {
                    if (mediaId !in queue) {
                        queue.addLast(mediaId)
                    }
                }
            } else {
                // Ids that are not handed to the platform lose any server-miss mark.
                serverMissMediaIds.removeAll(claim.mediaIds.toSet())
            }
        }
        if (plan.scheduleServerRetry) {
            scheduleServerRetry(claim.mediaIds)
            return
        }
        if (plan.disposition == RegeoBatchItemDisposition.ServerMiss) {
            Log.i(
                "GeocodingQueue",
                "regeo batch serverMiss cluster_id=${claim.clusterId} status=$status" +
                    " \u2192 platform only ${formatMediaIdsForLog(claim.mediaIds)}",
            )
        } else if (!plan.requeueForPlatform) {
            // The log reports attempts as the maximum of 5 when a terminal failure was recorded,
            // rather than the resolver's count.
            val loggedAttempts = if (plan.recordTerminalFailure) 5 else attempts
            Log.i(
                "GeocodingQueue",
                "regeo batch stop cluster_id=${claim.clusterId} status=$status attempts=$loggedAttempts" +
                    " max=5 ${formatMediaIdsForLog(claim.mediaIds)}",
            )
        }
    }

    private fun logUnresolvedCluster(requestNumber: Int, claim: GeocodingBatchClusterClaim, status: String) {
        Log.i(
            "GeocodingQueue",
            "regeo batch unresolved#$requestNumber cluster_id=${claim.clusterId} lat=${claim.latitude}" +
                " lng=${claim.longitude} status=$status ${formatMediaIdsForLog(claim.mediaIds)}",
        )
    }

    private suspend fun requeueClaimed(mediaIds: Set<Long>) {
        queueMutex.withLock {
            batchInFlight.removeAll(mediaIds)
            for (mediaId in mediaIds) {
                if (mediaId !in queue) {
                    // Ids go back to the front, and ids already queued are not duplicated.
                    queue.addFirst(mediaId)
                }
            }
        }
    }

    private fun scheduleServerRetry(mediaIds: Collection<Long>) {
        val ids = mediaIds.toSet()
        // An empty claim launches nothing.
        if (ids.isEmpty()) return
        scope.launch {
            delay(5_000)
            queueMutex.withLock {
                // Server misses stay marked as attempted so they remain platform-only
                serverAttempted.removeAll(ids.filter { it !in serverMissMediaIds }.toSet())
            }
            ensureWorkers()
        }
    }

    private suspend fun runPlatformWorker() {
        while (coroutineContext.isActive) {
            if (!waitOutScrollOrStop()) return
            val wait = backoffUntilMs - System.currentTimeMillis()
            if (wait > 0) delay(wait)

            val mediaId = queueMutex.withLock {
                // This skips ids a batch holds and, with batching on, ids the server has not yet
                // tried.
                val index = queue.indexOfFirst {
                    it !in batchInFlight &&
                        (!batchEnabled || it in serverAttempted)
                }
                if (index < 0) null else queue.removeAt(index)
            }
            // With no eligible id, the worker ends instead of polling.
            if (mediaId == null) {
                return
            }

            processPlatform(mediaId)
            delay(1_000)
        }
    }
}
