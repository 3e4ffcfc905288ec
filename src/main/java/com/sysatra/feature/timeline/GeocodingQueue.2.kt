package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import javax.inject.Singleton
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class GeocodingQueue(
    private val database: SysaTraDatabase,
) {
    /**
     * SupervisorJob keeps one failed worker from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val queueMutex = Mutex()
    private val queue = ArrayDeque<Long>()
    private val batchInFlight = mutableSetOf<Long>()

    private var lowPriorityPaused: Boolean = false

    private var batchWorkerJob: Job? = null
    private var platformWorkerJob: Job? = null
    private var batchEnabled: Boolean = false

    private suspend fun enqueueLowPriorityNow(
        mediaIds: Collection<Long>,
        atFront: Boolean = false,
    ): Int {
        val ordered = database.localAssetDao()
            .getByMediaIdsSafe(mediaIds.toList())
            .filter { acceptsGeocodeWork(it) }
            .map { it.mediaId }
        // With nothing accepted, no workers are started.
        if (ordered.isEmpty()) return 0
        queueMutex.withLock {
            if (atFront) {
                // Ids already taken by the batch worker are not moved back into the queue.
                val unique = ordered.filter { it !in batchInFlight }
                if (unique.isNotEmpty()) {
                    // Dropping existing copies first stops a moved id from being queued twice.
                    queue.removeAll(unique.toSet())
                    // Adding the reversed list at the head keeps the given order: ordered [1,2,3]
                    // on queue [9] gives [1,2,3,9].
                    unique.asReversed().forEach { queue.addFirst(it) }
                }
            } else {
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
        ensureWorkers()
        // Counts every accepted id, including ones already queued or in flight and so not added
        // again.
        return ordered.size
    }

    fun pauseLowPriority() {
        lowPriorityPaused = true
    }

    fun resumeLowPriority() {
        lowPriorityPaused = false
        ensureWorkers()
    }

    suspend fun geocodeInFlightCount(): Int =
        queueMutex.withLock { queue.size + batchInFlight.size }

    private fun ensureWorkers() {
        ensureBatchWorker()
        ensurePlatformWorker()
    }

    private fun ensureBatchWorker() {
        if (!batchEnabled) return
        if (batchWorkerJob?.isActive == true) return
        batchWorkerJob = scope.launch {
            runBatchWorker()
            // Clearing the job before the check lets the call below relaunch, since this coroutine
            // is still active.
            batchWorkerJob = null
            // Restarts the worker when ids remain after it returns.
            if (!queueMutex.withLock { queue.isEmpty() }) {
                ensureBatchWorker()
            }
        }
    }

    private fun ensurePlatformWorker() {
        if (platformWorkerJob?.isActive == true) return
        platformWorkerJob = scope.launch {
            runPlatformWorker()
            platformWorkerJob = null
            if (!queueMutex.withLock { queue.isEmpty() }) {
                ensurePlatformWorker()
            }
        }
    }

}
