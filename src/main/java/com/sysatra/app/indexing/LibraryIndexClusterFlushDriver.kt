/*
 * Feeds media ids saved by indexing into incremental clustering and face-backlog processing on one
 * background driver coroutine, then emits postprocess events and queues low-priority geocoding.
 * Callers add ids to two lock-guarded, insertion-ordered pending sets, and each enqueue starts a
 * driver only when none is active. The driver drains all cluster ids at once and face ids fifty at
 * a time until nothing it can process remains. Its finally block then restarts it for leftovers,
 * or schedules a delayed retry when the People goal is parked. awaitDrained suspends callers until
 * the queues settle or a timeout passes, and resetSession clears all state and cancels the driver.
 */
package com.sysatra.app.indexing

import android.util.Log
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.timeline.GeocodingQueue
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 聚类 + 后处理驱动，可后台排空。
 */
@Singleton
class LibraryIndexClusterFlushDriver @Inject constructor(
    private val clusterCoordinator: LibraryIndexClusterCoordinator,
    private val eventBus: LibraryIndexBatchEventBus,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val postClusterPipeline: IndexBatchPostClusterPipeline,
    private val geocodingQueue: GeocodingQueue,
    private val enhancementSlot: LibraryEnhancementSlot,
) {
    /**
     * SupervisorJob keeps one failing child, such as a geocoding launch, from cancelling the
     * driver or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the three id sets and the assignments to driverJob.
     */
    private val pendingLock = Any()
    /**
     * LinkedHashSet drops duplicate ids but keeps arrival order, so the oldest face ids are taken
     * first.
     */
    private val pendingClusterMediaIds = LinkedHashSet<Long>()
    private val pendingFaceMediaIds = LinkedHashSet<Long>()
    /**
     * Ids clustered since the last resetSession; any id already here is skipped when it arrives
     * again.
     */
    private val clusteredIdsThisSession = LinkedHashSet<Long>()
    private var driverJob: Job? = null
    private var parkedFaceRetry: Job? = null
    /**
     * Limits the "parked" info log to once per park period; it resets when a face batch is taken
     * or the driver is rescheduled.
     */
    private var faceSlotParkLogged = false

    fun enqueueBatchSaved(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        // The event carries the raw list, duplicates included, and goes out before the ids are
        // queued.
        eventBus.tryEmit(LibraryIndexBatchEvent.BatchSaved(mediaIds))
        synchronized(pendingLock) { pendingClusterMediaIds += mediaIds }
        scheduleDriverIfNeeded()
    }

    /**
     * 人脸回填队列：入队后由 driver 分批处理。
     */
    fun enqueueFaceBacklog(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        synchronized(pendingLock) { pendingFaceMediaIds += mediaIds }
        scheduleDriverIfNeeded()
    }

    suspend fun emitPostprocess(mediaIds: Set<Long>) {
        if (mediaIds.isEmpty()) return
        eventBus.tryEmit(LibraryIndexBatchEvent.PostprocessBatch(mediaIds.toList()))
    }

    suspend fun awaitDrained(timeoutMs: Long = 20_000) {
        val drained = withTimeoutOrNull(timeoutMs) {
            // Even when queues are empty, the loop waits while driverJob is non-null, which the
            // driver's finally block clears.
            if (!isActive) return@withTimeoutOrNull
            driverJob?.join()
            var parked = enhancementSlot.parks(LibraryAnalysisGoal.People)
            while (
                synchronized(pendingLock) {
                    // A face backlog only holds the caller while it could run: content indexing is
                    // idle and People is not parked. Otherwise leftover face ids do not make the
                    // caller wait.
                    val faceBlocked = pendingFaceMediaIds.isNotEmpty() &&
                        !IndexRunGate.contentIndexActive && !parked
                    pendingClusterMediaIds.isNotEmpty() || faceBlocked
                } || driverJob != null
            ) {
                // Polls every 50 ms. For example, three pending cluster ids with no driver keep
                // this loop going until a driver takes them.
                delay(50)
                if (!isActive) return@withTimeoutOrNull
                driverJob?.join()
                parked = enhancementSlot.parks(LibraryAnalysisGoal.People)
            }
        }
        // On timeout only a warning is logged; the pending ids stay queued.
        if (drained == null) {
            Log.w(
                TAG,
                "awaitDrained TIMEOUT pending=${pendingSize()} — worker 收尾，残余下次续跑",
            )
        }
    }

    fun resetSession() {
        synchronized(pendingLock) {
            pendingClusterMediaIds.clear()
            pendingFaceMediaIds.clear()
            // Clearing the session set allows the same ids to be clustered again later.
            clusteredIdsThisSession.clear()
            driverJob?.cancel()
            driverJob = null
        }
    }

    private fun scheduleDriverIfNeeded() {
        synchronized(pendingLock) {
            // Keeps at most one active driver.
            if (driverJob != null && driverJob!!.isActive) return
            driverJob = scope.launch {
                try {
                    runDriverLoop()
                } finally {
                    // The park state is read outside the lock, before the reschedule decision.
                    val parked = enhancementSlot.parks(LibraryAnalysisGoal.People)
                    val reschedule = synchronized(pendingLock) {
                        // Clears the field only if it still holds this coroutine's job, so a newer
                        // driver started after a reset is not lost.
                        if (driverJob === coroutineContext[Job]) driverJob = null
                        val faceResume = pendingFaceMediaIds.isNotEmpty() &&
                            !IndexRunGate.contentIndexActive
                        // && binds tighter than ||. A restart happens when cluster ids remain, or
                        // when face ids remain while indexing is idle and People is not parked.
                        pendingClusterMediaIds.isNotEmpty() ||
                            faceResume && !parked
                    }
                    if (reschedule) {
                        faceSlotParkLogged = false
                        scheduleDriverIfNeeded()
                    } else if (parked && synchronized(pendingLock) { pendingFaceMediaIds.isNotEmpty() }) {
                        // 人脸 backlog 保留；延时后再试，避免 park 后永无 driver
                        scheduleParkedFaceRetry()
                    }
                }
            }
        }
    }

    /** 排空待聚类与人脸回填队列，直到无可处理项或被取消。 */
    private suspend fun runDriverLoop() {
        while (currentCoroutineContext().isActive) {
            // Under thermal pause the loop checks again every 2 s until the pause lifts or the job
            // is cancelled.
            while (thermalPolicy.shouldPauseIndexing && currentCoroutineContext().isActive) {
                delay(2000)
            }
            if (!currentCoroutineContext().isActive) return

            val idsBatch = synchronized(pendingLock) {
                if (pendingClusterMediaIds.isEmpty()) return@synchronized emptySet()
                // Takes a snapshot and clears every cluster id at once; ids that arrive later wait
                // for the next pass.
                pendingClusterMediaIds.toSet().also { pendingClusterMediaIds.clear() }
            }
            val needFaceSlot = pendingFaceCount() > 0 && !IndexRunGate.contentIndexActive
            // The park check runs only when face work would otherwise be eligible.
            val parkedFaceForSearch = needFaceSlot &&
                enhancementSlot.parks(LibraryAnalysisGoal.People)
            if (parkedFaceForSearch) {
                if (!faceSlotParkLogged) {
                    faceSlotParkLogged = true
                    Log.i(TAG, "face backlog parked: search goal holds the slot")
                }
            }
            val faceBatch = synchronized(pendingLock) {
                if (IndexRunGate.contentIndexActive || parkedFaceForSearch ||
                    pendingFaceMediaIds.isEmpty()
                ) {
                    return@synchronized emptyList<Long>()
                }
                faceSlotParkLogged = false
                // Takes up to 50 of the oldest face ids and removes them from the queue.
                pendingFaceMediaIds.take(50).also { pendingFaceMediaIds.removeAll(it.toSet()) }
            }
            // With nothing to do, the loop exits and the finally block decides whether to restart.
            if (idsBatch.isEmpty() && faceBatch.isEmpty()) return
            var clusterRan = false
            if (idsBatch.isNotEmpty()) {
                // Example: batch {1,2,3} with 2 clustered earlier gives newIds {1,3}.
                val newIds = synchronized(pendingLock) { idsBatch - clusteredIdsThisSession }
                if (newIds.isEmpty()) {
                    Log.d(TAG, "clusterFlush SKIP raw=${idsBatch.size} allAlreadyClustered")
                } else {
                    val sessionSize = synchronized(pendingLock) {
                        // Ids are marked as clustered before the coordinator call runs.
                        clusteredIdsThisSession += newIds
                        clusteredIdsThisSession.size
                    }
                    Log.i(
                        TAG,
                        "clusterFlush RUN raw=${idsBatch.size} afterDedup=${newIds.size} " +
                            "session=$sessionSize",
                    )
                    delay(150)
                    if (!currentCoroutineContext().isActive) return
                    val flushIds = newIds.toList()
                    val affected = clusterCoordinator.clusterIncrementalBatch(flushIds)
                    postClusterPipeline.processBatch(flushIds, affected)
                    // Postprocess and geocoding cover the new ids plus the ids the coordinator
                    // returned.
                    val postIds = newIds + affected
                    emitPostprocess(postIds)
                    scheduleDeferredGeocoding(postIds)
                    clusterRan = true
                }
            }
            if (faceBatch.isNotEmpty() && currentCoroutineContext().isActive) {
                // Deferred ids go back to the end of the face queue and only the rest are
                // announced. For example, 50 taken with 5 deferred gives 45 emitted and 5
                // requeued.
                val faceDeferred = postClusterPipeline.processFaceBacklog(faceBatch)
                if (faceDeferred.isNotEmpty()) {
                    synchronized(pendingLock) { pendingFaceMediaIds += faceDeferred }
                }
                val faceDone = faceBatch.filterNot { it in faceDeferred }
                if (faceDone.isNotEmpty()) {
                    emitPostprocess(faceDone.toSet())
                }
            }
            if (clusterRan || faceBatch.isNotEmpty()) {
                // The cooldown is applied only after a pass that did real work.
                val cooldownMs = thermalPolicy.clusterBatchCooldownMs()
                if (cooldownMs > 0) delay(cooldownMs)
            }
            val more = synchronized(pendingLock) {
                // Parked face ids count here, but the next pass gets no face batch and exits at
                // the empty check unless cluster ids arrived.
                pendingClusterMediaIds.isNotEmpty() ||
                    (pendingFaceMediaIds.isNotEmpty() && !IndexRunGate.contentIndexActive)
            }
            if (more) continue
            return
        }
    }

    private fun scheduleDeferredGeocoding(mediaIds: Set<Long>) {
        // If scrolling is active at call time the ids are dropped. Otherwise the launch waits for
        // idle, checks again, and enqueues at most 30 ids in set order.
        if (mediaIds.isEmpty() || GridScrollPerformanceGate.isScrollInteractionActive()) return
        scope.launch {
            GridScrollPerformanceGate.waitUntilIdle()
            if (GridScrollPerformanceGate.isScrollInteractionActive()) return@launch
            geocodingQueue.enqueueLowPriorityPending(mediaIds.take(30))
        }
    }

    private fun pendingFaceCount(): Int =
        synchronized(pendingLock) { pendingFaceMediaIds.size }

    private fun scheduleParkedFaceRetry() {
        // Only one retry can be pending; after 2 s it restarts the driver, which checks the park
        // state again.
        if (parkedFaceRetry?.isActive == true) return
        parkedFaceRetry = scope.launch {
            delay(2_000)
            scheduleDriverIfNeeded()
        }
    }

    private fun pendingSize(): Int = synchronized(pendingLock) {
        pendingClusterMediaIds.size + pendingFaceMediaIds.size
    }

    private companion object {
        const val TAG = "ClusterFlushDriver"
    }
}
