/*
 * Keeps one deduplicated queue of media ids that still need place labels and drains it with two
 * coroutine workers. The batch worker claims up to 10 GPS clusters per server regeo request. The
 * platform worker geocodes single items through the enricher, taking only ids marked
 * server-attempted, or any id while batching is disabled. Ids arrive from event-bus events, manual
 * retries and enqueue calls; every enqueue goes through local-database eligibility checks and then
 * starts the workers. All queue and claim sets are guarded by queueMutex. Both workers wait while
 * the grid scrolls, exit when paused, and restart themselves if claimable ids remain.
 */
package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.collections.ArrayDeque
import com.sysatra.core.database.getByMediaIdsSafe
import kotlinx.coroutines.sync.withLock
import com.sysatra.core.database.LocalAssetEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import com.sysatra.core.model.RegeoPlaceMapper
import com.sysatra.core.network.RegeoBatchRetryException
import com.sysatra.core.network.RegeoBatchUnavailableException
import java.util.Locale
import java.util.LinkedHashSet
import kotlin.coroutines.coroutineContext
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.core.database.Geohash
import com.sysatra.feature.common.GridScrollPerformanceGate
import kotlin.math.pow

/**
 * Decides whether assets still need geocoding, clears and records server misses and
 * permanent failures, waits for scrolling to settle, classifies errors as transient,
 * applies a backoff, and formats media ids for logs.
 */
@Singleton
class GeocodingQueue @Inject constructor(
    internal val database: SysaTraDatabase,
    private val enricher: LocalAssetGeocodingEnricher,
    internal val geocodingResolver: PhotoGeocodingResolver,
    private val repository: SysaTraRepository,
    private val eventBus: LibraryIndexBatchEventBus
) {
    /**
     * Cluster bookkeeping over the same database: binds photos to clusters, prepares queue
     * refills, and records resolved, unresolved and terminal outcomes.
     */
    internal val clusters = GeocodingClusterBook(database)

    /**
     * SupervisorJob keeps one failed child, such as a worker, from cancelling the event collector
     * or the other launched coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards queue, batchInFlight, serverAttempted and serverMissMediaIds; database reads are done
     * outside the lock.
     */
    private val queueMutex = Mutex()
    /**
     * Head is highest priority; ids are removed when claimed by the batch worker or taken by the
     * platform worker.
     */
    private val queue = ArrayDeque<Long>()

    // batchInFlight: media ids currently claimed by a regeo batch request.
    // serverAttempted: media ids that have been handed over to the server retry path.
    private val batchInFlight = mutableSetOf<Long>()

    /**
     * The batch worker skips these ids and the platform worker takes them; scheduleServerRetry
     * later clears non-miss ids so batching can try again.
     */
    private val serverAttempted = linkedSetOf<Long>()
    /**
     * Ids whose cluster got a server-miss status; they stay server-attempted, the platform resolve
     * is told they are misses, and clearServerMiss drops both marks.
     */
    private val serverMissMediaIds = linkedSetOf<Long>()
    /**
     * Worker handles are checked by the ensure functions so that only one worker of each kind
     * runs; each is nulled when its worker returns.
     */
    private var platformWorkerJob: Job? = null
    private var batchWorkerJob: Job? = null
    /**
     * Cleared after a batch-unavailable error; while false the batch loop exits and the platform
     * worker may take any queued id not in flight.
     */
    private var batchEnabled = true
    /**
     * Wall-clock time before which the batch worker only sleeps; set by retryable, unavailable and
     * generic batch failures.
     */
    private var batchBlockedUntilMs: Long = 0L
    /**
     * Platform-worker sleep deadline set by applyBackoff and reset to 0 after a platform success.
     */
    private var backoffUntilMs: Long = 0L

    private var lastBatchStartedAtMs = 0L

    private var lowPriorityPaused: Boolean = false
    /**
     * Running totals used only in log lines.
     */
    private var batchClusterResolved = 0
    private var batchClusterRetryable = 0
    private var batchClusterSent = 0
    private var batchFullPackCount = 0
    private var batchMediaSent = 0
    private var batchRequestCount = 0
    /**
     * Consecutive platform throttles; it is the exponent in applyBackoff and is reset to 0 on
     * success.
     */
    private var throttledCount = 0

    /**
     * Collects bus events for the singleton's lifetime; runCatching logs failures so that one
     * failed refill does not end the collector.
     */
    init {
        scope.launch {
            eventBus.events.collect { event ->
                when (event) {
                    is LibraryIndexBatchEvent.GpsPrefetched ->
                        runCatching { replenishClusters() }.onFailure { error ->
                            Log.w(TAG, "replenish clusters failed", error)
                        }
                    is LibraryIndexBatchEvent.PostprocessBatch ->
                        runCatching { refillUnfinishedNow() }.onFailure { error ->
                            Log.w(TAG, "refill unfinished failed", error)
                        }
                    else -> Unit
                }
            }
        }
    }

    /** 将缺坐标的照片绑定到坐标簇，并把待处理媒体插到低优先级队列队头。 */
    suspend fun replenishClusters() {
        // Returns how many photos were newly bound to clusters; the count is used only for
        // logging.
        val bound = clusters.bindMissingGpsClusters()
        if (bound > 0) {
            Log.i(TAG, "bound gps clusters photos=$bound")
        }
        // Ids the cluster book wants processed; they are pushed to the queue head.
        val mediaIds = clusters.prepareQueue()
        if (mediaIds.isEmpty()) return
        enqueueLowPriorityNow(mediaIds, atFront = true)
    }

    /**
     * Returns how many ids passed eligibility, which the batch worker uses to decide whether to
     * keep looping; ids already in flight count here even though they are not re-inserted.
     */
    private suspend fun refillUnfinishedNow(): Int {
        clusters.bindMissingGpsClusters()
        val mediaIds = clusters.prepareQueue()
        if (mediaIds.isEmpty()) return 0
        // 补漏任务插到队头。
        return enqueueLowPriorityNow(mediaIds, atFront = true)
    }

    /**
     * Returns at once; the enqueue and the log line run later on the scope.
     */
    fun enqueueManualRetry(mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        scope.launch {
            // 手动重试插到队头。
            val inserted = enqueueLowPriorityNow(mediaIds, atFront = true)
            if (inserted > 0) {
                Log.d(
                    TAG,
                    "enqueue manual retry inserted=$inserted mediaIds=${mediaIds.take(MEDIA_ID_LOG_PREVIEW).joinToString(",")}"
                )
            }
        }
    }

    /** 填充低优先级 batch 队列。 */
    fun enqueueLowPriorityPending(
        mediaIds: Collection<Long>,
        atFront: Boolean = false
    ) {
        // Fire-and-forget; the default appends to the tail without moving ids that are already
        // queued.
        if (mediaIds.isEmpty()) return
        scope.launch {
            enqueueLowPriorityNow(
                mediaIds = mediaIds,
                atFront = atFront
            )
        }
    }

    companion object {
        internal const val TAG = "GeocodingQueue"
        private const val MEDIA_ID_LOG_PREVIEW = 3

        /**
         * Example: ids [1,2,3,4] give "mediaCount=4 mediaIds=[1,2,3,…]"; three or fewer ids get no
         * ellipsis.
         */
        private fun formatMediaIdsForLog(mediaIds: List<Long>): String {
            val preview = mediaIds.take(MEDIA_ID_LOG_PREVIEW).joinToString(",")
            val suffix = if (mediaIds.size > MEDIA_ID_LOG_PREVIEW) ",…" else ""
            return "mediaCount=${mediaIds.size} mediaIds=[$preview$suffix]"
        }
    }

    /**
     * Loads entities, keeps those acceptsGeocodeWork allows (in DAO result order), and inserts
     * them under the lock. Returns the accepted count, including ids skipped as duplicates or in
     * flight.
     */
    private suspend fun enqueueLowPriorityNow(
        mediaIds: Collection<Long>,
        atFront: Boolean = false,
    ): Int {
        val ordered = database.localAssetDao()
            .getByMediaIdsSafe(mediaIds.toList())
            .filter { acceptsGeocodeWork(it) }
            .map { it.mediaId }
        if (ordered.isEmpty()) return 0
        queueMutex.withLock {
            // Front insertion removes existing copies, then pushes in reverse so the first
            // accepted id becomes the head. Example: queue [9,5], accepted [5,7] gives [9], then
            // [5,7,9].
            if (atFront) {
                // Ids already taken by the batch worker are not moved back into the queue.
                val unique = ordered.filter { it !in batchInFlight }
                if (unique.isNotEmpty()) {
                    queue.removeAll(unique.toSet())
                    unique.asReversed().forEach { queue.addFirst(it) }
                }
            } else {
                // Tail insertion keeps an id's current position when it is already queued.
                ordered.forEach { id ->
                    if (id !in queue && id !in batchInFlight) {
                        queue.addLast(id)
                    }
                }
            }
        }
        if (atFront) {
            Log.i("GeocodingQueue", "geocode tail to front ${formatMediaIdsForLog(ordered)}")
        }
        // Workers are started even when nothing new was inserted; an already active worker is left
        // alone.
        ensureWorkers()
        return ordered.size
    }

    /**
     * Takes effect at the workers' next waitOutScrollOrStop check; a request already sent is not
     * cancelled.
     */
    fun pauseLowPriority() {
        lowPriorityPaused = true
    }

    fun resumeLowPriority() {
        lowPriorityPaused = false
        ensureWorkers()
    }

    /**
     * Counts claimed in-flight ids as well as queued ones.
     */
    suspend fun geocodeInFlightCount(): Int =
        queueMutex.withLock { queue.size + batchInFlight.size }

    private fun ensureWorkers() {
        ensureBatchWorker()
        ensurePlatformWorker()
    }

    /**
     * Synchronized so that concurrent callers cannot both see no active job and launch two batch
     * workers.
     */
    @Synchronized
    private fun ensureBatchWorker() {
        if (!batchEnabled) return
        if (batchWorkerJob?.isActive == true) return
        // The handle is nulled before the restart check so the recursive call does not see this
        // still-finishing job as active. The platform worker is started because ids may now be
        // server-attempted.
        batchWorkerJob = scope.launch {
            runBatchWorker()
            batchWorkerJob = null
            ensurePlatformWorker()
            // Restarts the worker when claimable ids remain after it returns.
            if (!lowPriorityPaused && queueMutex.withLock {
                    queue.any { it !in batchInFlight && it !in serverAttempted }
                }
            ) {
                ensureBatchWorker()
            }
        }
    }

    @Synchronized
    private fun ensurePlatformWorker() {
        if (platformWorkerJob?.isActive == true) return
        // The restart condition is the same predicate runPlatformWorker uses to pick its next id.
        platformWorkerJob = scope.launch {
            runPlatformWorker()
            platformWorkerJob = null
            if (!lowPriorityPaused && queueMutex.withLock {
                    queue.any { it !in batchInFlight && (!batchEnabled || it in serverAttempted) }
                }
            ) {
                ensurePlatformWorker()
            }
        }
    }

    /**
     * Exits when paused, when batching is disabled, when nothing is claimable but the queue is
     * non-empty (those ids belong to the platform worker), or when a refill adds nothing.
     */
    private suspend fun runBatchWorker() {
        while (currentCoroutineContext().isActive && batchEnabled) {
            if (!waitOutScrollOrStop()) {
                return
            }
            // One timestamp serves both gates; each gate sleeps and then re-runs the scroll and
            // pause check.
            val now = System.currentTimeMillis()
            if (now < batchBlockedUntilMs) {
                delay(batchBlockedUntilMs - now)
                continue
            }
            // Start at most one batch per second.
            if (now - lastBatchStartedAtMs < 1000L) {
                delay(1000L - (now - lastBatchStartedAtMs))
                continue
            }
            // A null claim with an empty queue triggers a refill from the cluster book, and the
            // loop then tries again.
            val claims = claimNextBatch()
            if (claims == null) {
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
                // Stamped after claiming so that database time is not counted in the one-second
                // spacing.
                lastBatchStartedAtMs = System.currentTimeMillis()
                processBatchClaims(claims)
                // Failed items may have been moved to the platform path, so that worker is woken.
                ensurePlatformWorker()
                delay(1000L)
            }
        }
    }

    /**
     * Snapshots claimable ids under the lock and claims clusters outside it. When nothing can be
     * claimed, the found and eligible ids become server-attempted, so the batch worker stops
     * picking them and the platform worker takes them.
     */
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
                pending = eligibleEntities,
                maxClusters = 10,
                excludeMediaIds = queueMutex.withLock { batchInFlight.toSet() },
            )
        if (claims.isNotEmpty()) {
            val claimedIds = claims.flatMap { it.mediaIds }.toSet()
            queueMutex.withLock {
                // The move into batchInFlight and the queue removal happen in one lock so no id is
                // visible as both queued and claimed.
                batchInFlight += claimedIds
                queue.removeAll { it in claimedIds }
            }
            return claims
        }
        val attemptedFromLocalDb = queuedMediaIds.filterNot { it in filterOut }
        if (attemptedFromLocalDb.isEmpty()) {
            return null
        }
        queueMutex.withLock {
            serverAttempted += attemptedFromLocalDb
        }
        return null
    }

    private suspend fun processBatchClaims(claims: List<GeocodingBatchClusterClaim>) {
        // Set of every claimed media id, used to requeue the whole batch when the request itself
        // fails.
        val batchMediaIds = claims.flatMap { it.mediaIds }.toSet()
        val items = toRegeoBatchItems(claims)
        val clusterCount = items.size
        val mediaCount = batchMediaIds.size
        val fullBatch = clusterCount >= 10
        // Checked before the try block, so a violation is not handled by the catch branches below.
        require(clusterCount in 1..10) {
            "batch claim size $clusterCount exceeds max 10"
        }
        batchRequestCount++
        batchClusterSent += clusterCount
        batchMediaSent += mediaCount
        if (fullBatch) batchFullPackCount++
        val packDetail =
            claims.joinToString(",") { it.clusterId }
        Log.i(
            TAG,
            "regeo batch request#$batchRequestCount clusters=$clusterCount media=$mediaCount " +
                "cluster_ids=$packDetail fullPack=$fullBatch max=10 " +
                "cumClusters=$batchClusterSent cumMedia=$batchMediaSent fullPacks=$batchFullPackCount",
        )
        try {
            val response = repository.searchRegeoBatch(items)
            // If the response repeats a cluster id, associateBy keeps the last item.
            val byCluster = response.items.associateBy { it.clusterId }
            var resolved = 0
            var retryable = 0
            var serverMiss = 0
            claims.forEach { claim ->
                val placeDto = byCluster[claim.clusterId]?.takeIf { it.status == "resolved" }?.place
                val dto = placeDto
                if (dto != null) {
                    val label = RegeoPlaceMapper.resolvedPlace(dto, Locale.getDefault().language.startsWith("zh"))
                    // A place with no usable label notes the cluster unresolved and releases its
                    // ids without requeueing them.
                    if (label != null) {
                        resolved++
                        geocodingResolver.persistServerPlace(claim.latitude, claim.longitude, dto)
                        clusters.applyResolved(claim.clusterId, claim.latitude, claim.longitude, label)
                    } else {
                        clusters.noteUnresolved(claim.clusterId, claim.latitude, claim.longitude)
                    }
                    // Released before emitting, so the post-processing started by the event sees
                    // these ids as no longer in flight.
                    queueMutex.withLock { batchInFlight.removeAll(claim.mediaIds.toSet()) }
                    // Trigger post-processing for the media of a resolved cluster, once they are no
                    // longer in flight: the coverage refresh that the event starts counts them.
                    if (label != null) {
                        val ids = database.localAssetDao().mediaIdsInCluster(claim.clusterId)
                        if (ids.isNotEmpty()) eventBus.tryEmit(LibraryIndexBatchEvent.PostprocessBatch(ids))
                    }
                    return@forEach
                }
                // A cluster absent from the response is treated as status "missing" and goes
                // through the failure plan.
                val batchItem = byCluster[claim.clusterId]
                val batchStatus = batchItem?.status ?: "missing"
                when (classifyRegeoBatchItemStatus(batchStatus)) {
                    RegeoBatchItemDisposition.ServerMiss -> serverMiss++
                    else -> retryable++
                }
                logUnresolvedCluster(batchRequestCount, claim, batchStatus)
                handleBatchItemFailure(claim, batchStatus)
            }
            batchClusterResolved += resolved
            batchClusterRetryable += retryable
            Log.i(
                TAG,
                "regeo batch response#$batchRequestCount items=${response.items.size} " +
                    "resolved=$resolved retryable=$retryable serverMiss=$serverMiss " +
                    "cumResolved=$batchClusterResolved cumRetryable=$batchClusterRetryable cumMedia=$batchMediaSent",
            )
        } catch (e: RegeoBatchUnavailableException) {
            // Disables batching for the unavailable delay and requeues the claim to the front; the
            // platform worker handles everything until the delayed coroutine re-enables batching
            // and restarts the worker.
            Log.w(TAG, "regeo batch unavailable#$batchRequestCount code=${e.statusCode} cluster_ids=$packDetail; fallback platform")
            batchEnabled = false
            batchBlockedUntilMs = System.currentTimeMillis() +
                regeoBatchRetryDelaySeconds(null, unavailable = true) * 1_000L
            requeueClaimed(batchMediaIds)
            scope.launch {
                delay(regeoBatchRetryDelaySeconds(null, unavailable = true) * 1_000L)
                batchEnabled = true
                ensureBatchWorker()
            }
        } catch (e: RegeoBatchRetryException) {
            // Honors the server's retry-after through regeoBatchRetryDelaySeconds; ids are
            // requeued but not marked attempted, so the same batch path retries after the block.
            val delaySeconds = regeoBatchRetryDelaySeconds(e.retryAfterSeconds)
            Log.i(
                TAG,
                "regeo batch retryable#$batchRequestCount code=${e.statusCode} " +
                    "retryAfter=${e.retryAfterSeconds} delaySec=$delaySeconds " +
                    "clusters=$clusterCount media=$mediaCount cluster_ids=$packDetail",
            )
            claims.forEach { logUnresolvedCluster(batchRequestCount, it, "http_${e.statusCode}") }
            batchBlockedUntilMs = System.currentTimeMillis() + delaySeconds * 1_000L
            requeueClaimed(batchMediaIds)
        } catch (e: Throwable) {
            // Any other failure blocks batching for 5 s and requeues the ids as server-attempted,
            // so the platform worker may take them. scheduleServerRetry then makes the non-miss
            // ids batch-claimable again.
            Log.w(TAG, "regeo batch failed#$batchRequestCount cluster_ids=$packDetail: ${e.message}")
            claims.forEach { logUnresolvedCluster(batchRequestCount, it, "error") }
            // Mark the batch media as server-attempted and hand them to the server retry path.
            batchBlockedUntilMs =
                System.currentTimeMillis() + 5_000L
            requeueClaimed(batchMediaIds)
            queueMutex.withLock { serverAttempted.addAll(batchMediaIds) }
            scheduleServerRetry(batchMediaIds)
        }
    }

    /**
     * Applies the plan from planRegeoBatchItemFailure to one failed cluster. Statuses other than
     * Retryable pass 0 attempts, and the plan can record a terminal failure, mark a server miss,
     * route ids to the platform, or schedule a server retry.
     */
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
            batchInFlight.removeAll(claim.mediaIds.toSet())
            // Platform routing adds the ids to serverAttempted and to the queue tail; otherwise
            // any earlier miss marks are dropped and the ids leave the queue flow.
            if (plan.markServerMiss) {
                serverMissMediaIds.addAll(claim.mediaIds)
            }
            if (plan.requeueForPlatform) {
                serverAttempted.addAll(claim.mediaIds)
                for (mediaId in claim.mediaIds) {
                    if (mediaId !in queue) {
                        queue.addLast(mediaId)
                    }
                }
            } else {
                serverMissMediaIds.removeAll(claim.mediaIds.toSet())
            }
        }
        // A scheduled retry returns early, so neither stop log line is written.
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
            // Terminal failures log the limit of 5 rather than the returned count, so the line
            // always reads attempts=max.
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

    /**
     * Pushes each id to the head in set iteration order, so the last id ends up first; for {1,2,3}
     * the front becomes 3,2,1.
     */
    private suspend fun requeueClaimed(mediaIds: Set<Long>) {
        queueMutex.withLock {
            batchInFlight.removeAll(mediaIds)
            for (mediaId in mediaIds) {
                if (mediaId !in queue) {
                    queue.addFirst(mediaId)
                }
            }
        }
    }

    /**
     * After 5 s, non-miss ids are released from serverAttempted so the batch worker can claim them
     * again. Misses stay attempted and remain platform-only.
     */
    private fun scheduleServerRetry(mediaIds: Collection<Long>) {
        val ids = mediaIds.toSet()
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

    /**
     * Takes one id at a time and pauses 1 s between items. Returns when no queued id is out of
     * flight and also either server-attempted or unbatched.
     */
    private suspend fun runPlatformWorker() {
        while (coroutineContext.isActive) {
            if (!waitOutScrollOrStop()) return
            val wait = backoffUntilMs - System.currentTimeMillis()
            if (wait > 0) delay(wait)

            val mediaId = queueMutex.withLock {
                val index = queue.indexOfFirst {
                    it !in batchInFlight &&
                        (!batchEnabled || it in serverAttempted)
                }
                // Removing the id under the same lock as the search keeps the batch worker from
                // claiming it in between.
                if (index < 0) null else queue.removeAt(index)
            }
            if (mediaId == null) {
                return
            }

            processPlatform(mediaId)
            delay(1_000)
        }
    }

    // Geocodes one platform media item, stores the outcome, and either requeues it or clears its server-miss state.
    private suspend fun processPlatform(mediaId: Long) {
        // Skips an id that the batch worker claimed after a requeue; an id with no local row is
        // also dropped.
        if (queueMutex.withLock { mediaId in batchInFlight }) return
        val entity = database.localAssetDao()
            .getByMediaIdsSafe(listOf(mediaId))
            .firstOrNull() ?: return
        // Read once, so the resolve lambda and the requeue branch below agree on whether this was
        // a server miss.
        val isMiss = queueMutex.withLock { mediaId in serverMissMediaIds }
        val outcome = try {
            processGeocodingItem(
                entity = entity,
                enrich = enricher::enrich,
                resolve = { lat, lng -> resolveOutcomePlaceName(lat, lng, isMiss) },
                loadCached = { lat, lng ->
                    geocodingResolver.loadCached(lat, lng)
                },
            )
        } catch (e: Throwable) {
            // A non-transient error becomes a permanent-failure outcome and continues below; a
            // transient one backs off and puts the id back at the head.
            if (!isTransient(e)) {
                GeocodingProcessOutcome(recordPermanentFailure = true)
            } else {
                throttledCount++
                applyBackoff()
                queueMutex.withLock {
                    if (mediaId !in queue && mediaId !in batchInFlight) queue.addFirst(mediaId)
                }
                return
            }
        }
        // The row gets its precision-7 geohash cluster before it is stored, and the cluster book
        // adopts that same row.
        outcome.upsert?.let { row ->
            val withCluster = row.withGeohash7Cluster()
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
            // A server-miss id that asks for a requeue is not requeued; its miss marks are only
            // cleared.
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

        // A no-op outcome for an already labelled asset whose cluster still needs geocoding
        // records the cluster as unresolved at the asset's coordinates.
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

        // Any upsert or post-process emit counts as success and clears the throttle backoff.
        if (outcome.upsert != null || outcome.emitPostprocess) {
            throttledCount = 0
            backoffUntilMs = 0L
        }
    }

    /**
     * Needs both coordinates. It accepts when the cluster still needs geocoding; otherwise it
     * accepts only when labels are missing and the cached lookup is not a permanent failure.
     */
    private suspend fun acceptsGeocodeWork(entity: LocalAssetEntity): Boolean {
        val lat = entity.latitude ?: return false
        val lng = entity.longitude ?: return false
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
        // Example: "failed" with 5 attempts gives false and with 4 gives true; "resolved" at
        // version 2 gives true; a missing cluster id or row gives false.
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
            // serverAttempted is cleared only for ids that were misses; for other ids both sets
            // stay as they are.
            if (serverMissMediaIds.remove(mediaId)) {
                serverAttempted.remove(mediaId)
            }
        }
    }

    private suspend fun markPermanentFailure(entity: LocalAssetEntity) {
        val lat = entity.latitude ?: return
        val lng = entity.longitude ?: return
        geocodingResolver.recordFailure(lat, lng)
        // Without a stored cluster id, the terminal note uses the precision-7 geohash of the
        // coordinates.
        val clusterId = entity.placeClusterId ?: Geohash.encode(lat, lng, 7)
        clusters.noteTerminal(clusterId, lat, lng)
    }

    /**
     * Polls every 200 ms while scrolling; returns false when paused or cancelled, which makes the
     * caller return.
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
        // Plain substring matching on the lowercase message; a null message counts as not
        // transient, which becomes a permanent failure.
        val message = error.message?.lowercase().orEmpty()
        return message.contains("timeout") ||
            message.contains("network") ||
            message.contains("offline") ||
            message.contains("throttl") ||
            message.contains("unable to resolve") ||
            message.contains("failed to connect")
    }

    private fun applyBackoff() {
        // Example: throttledCount 1 gives 4 s and 3 gives 16 s; 5 or more gives 64 s, capped to 60
        // s.
        val seconds = (2.0.pow(minOf(throttledCount, 5))) * 2.0
        backoffUntilMs = System.currentTimeMillis() +
            (minOf(seconds, 60.0) * 1000.0).toLong()
    }
}
