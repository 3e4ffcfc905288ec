/*
 * Defers foreground work while GridScrollPerformanceGate reports scrolling and runs it later on a
 * background scope. Album server syncs that carry an album id get one flush coroutine per album,
 * which keeps only the newest operation waiting. Other work goes into a keyed queue, where a newer
 * operation replaces an older one with the same kind and subkey. One drain coroutine at a time
 * takes network-upload entries from that queue in ForegroundWorkKind.networkPriority order. The
 * three maps and each assignment to drainJob are guarded by queueMutex.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds back foreground work while the grid is being scrolled and runs it afterwards.
 * Album server syncs are coalesced per album; other work is drained in network priority order.
 */
@Singleton
class ForegroundWorkCoordinator @Inject constructor() {
    /**
     * SupervisorJob keeps one failing child from cancelling the other drain and flush coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val queueMutex = Mutex()
    /**
     * Putting an existing key again swaps the operation but keeps that key's original place in
     * insertion order.
     */
    private val queue = linkedMapOf<QueueKey, suspend () -> Unit>()
    private val flushJobs = linkedMapOf<String, Job>()
    /**
     * Holds only the latest operation that arrived for an album while its flush job was running.
     */
    private val flushPending = linkedMapOf<String, suspend () -> Unit>()

    private var drainJob: Job? = null

    val canRunNetworkUpload: Boolean
        get() = !GridScrollPerformanceGate.isScrollInteractionActive()

    fun enqueue(
        kind: ForegroundWorkKind,
        subkey: String? = null,
        operation: suspend () -> Unit
    ) {
        // A null or blank subkey falls through to the general queue.
        if (kind == ForegroundWorkKind.AlbumServerSync && subkey != null && subkey.isNotBlank()) {
            enqueueAlbumFlush(subkey, operation)
            return
        }
        scope.launch {
            queueMutex.withLock { queue[QueueKey(kind, subkey)] = operation }
            scheduleDrain()
        }
    }

    suspend fun runNowOrEnqueue(
        kind: ForegroundWorkKind,
        subkey: String? = null,
        operation: suspend () -> Unit
    ): Boolean {
        // Runs inline on the caller's coroutine and returns true when scrolling is idle; otherwise
        // it queues the work and returns false, so the caller knows whether the work has already
        // run.
        if (!isRunnable(kind)) {
            enqueue(kind, subkey, operation)
            return false
        }
        operation()
        return true
    }

    internal suspend fun awaitIdleForTest() {
        drainJob?.join()
        val flushes = queueMutex.withLock { flushJobs.values.toList() }
        flushes.forEach { it.join() }
    }

    private fun isRunnable(kind: ForegroundWorkKind): Boolean {
        if (kind.isNetworkUpload) return canRunNetworkUpload
        return !GridScrollPerformanceGate.isScrollInteractionActive()
    }

    private fun enqueueAlbumFlush(albumId: String, operation: suspend () -> Unit) {
        scope.launch {
            val job = queueMutex.withLock {
                if (flushJobs.containsKey(albumId)) {
                    flushPending[albumId] = operation
                    // The running flush picks this up after its current pass, and any older
                    // pending operation is dropped.
                    return@launch
                }
                // Registered before it starts, so its removal at the end always comes later.
                scope.launch(start = CoroutineStart.LAZY) {
                    var current: (suspend () -> Unit)? = operation
                    while (current != null) {
                        // After the wait the operation runs even if scrolling is still active.
                        waitForNetworkUploadGate()
                        // Failures are swallowed so the loop still reaches the pending check and
                        // the map cleanup.
                        runCatching { current?.invoke() }
                        current = queueMutex.withLock { flushPending.remove(albumId) }
                    }
                    queueMutex.withLock { flushJobs.remove(albumId) }
                }.also { flushJobs[albumId] = it }
            }
            job.start()
        }
    }

    // Waits at most 40 x 250 ms for scrolling to stop.
    private suspend fun waitForNetworkUploadGate() {
        var waited = 0
        // For example, 3 s of scrolling costs 12 waits; after 40 waits, which is 10 s, it returns
        // regardless.
        while (!canRunNetworkUpload && waited < 40) {
            delay(250)
            waited++
        }
    }

    private fun scheduleDrain() {
        scope.launch {
            queueMutex.withLock {
                // The check and the assignment happen under one lock hold, so two callers cannot
                // both launch a drain.
                if (drainJob?.isActive == true) return@launch
                drainJob = scope.launch { runDrainCycle() }
            }
        }
    }

    private suspend fun runDrainCycle() {
        val currentJob = currentCoroutineContext()[Job] ?: return
        try {
            drainQueue()
        } finally {
            val shouldReschedule = queueMutex.withLock {
                // This clears only its own registration and then reschedules if entries remain.
                if (drainJob == currentJob) drainJob = null
                queue.isNotEmpty()
            }
            if (shouldReschedule) scheduleDrain()
        }
    }

    private suspend fun drainQueue() {
        while (true) {
            val hasWork = queueMutex.withLock { queue.isNotEmpty() }
            if (!hasWork) break
            // While the gate is closed nothing is taken; the loop sleeps 250 ms and retries as
            // long as network-upload entries remain.
            if (canRunNetworkUpload) {
                val next = queueMutex.withLock {
                    nextNetworkKey()?.let { queue.remove(it) }
                }
                if (next != null) {
                    runCatching { next.invoke() }
                    // Suspends between operations so other coroutines, such as new enqueues, can
                    // take the mutex.
                    yield()
                    continue
                }
            }
            val networkRemaining = queueMutex.withLock { queue.keys.any { it.kind.isNetworkUpload } }
            if (!networkRemaining) break
            delay(250)
        }
    }

    private fun nextNetworkKey(): QueueKey? {
        // For example, with kinds X before Y in networkPriority and queue keys Y1, X1, X2, the key
        // X1 is returned.
        for (kind in ForegroundWorkKind.networkPriority) {
            val key = queue.keys.firstOrNull { it.kind == kind }
            if (key != null) return key
        }
        return null
    }
}
