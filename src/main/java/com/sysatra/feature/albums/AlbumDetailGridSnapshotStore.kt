/*
 * Keeps the latest computed grid output and photo list for an album grid, and holds back computing
 * and applying new snapshots while the store's interaction flag or the shared scroll gate reports
 * scrolling. scheduleCompute parks an input and apply callback, and an idle merge job waits a
 * short debounce and then polls until scrolling ends. It then computes on the default dispatcher
 * and hands back the output. Photo patches are diffed into a delta, sent to delta listeners,
 * merged, and applied at once or parked until setInteractionActive(false) flushes them. A
 * generation counter lets a finished computation see that it was superseded and drop its result.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.GridScrollPerformanceGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the latest album grid snapshot and defers applying updates while the grid is being scrolled. */
class AlbumDetailGridSnapshotStore {
    /**
     * Bumped by reset, advanceGeneration and each compute launch; a compute job remembers the
     * value it set and only publishes while that value is still current.
     */
    private var generation: Int = 0
    private var computeJob: Job? = null
    private var idleMergeJob: Job? = null
    private var tailHydrationJob: Job? = null

    /**
     * Only the newest queued input and callback are kept, so a later scheduleCompute overwrites an
     * earlier one that has not run yet.
     */
    private var pendingInput: AlbumDetailGridSnapshotComputer.Input? = null
    private var pendingApply: (suspend (AlbumDetailGridSnapshotComputer.Output) -> Unit)? = null
    /**
     * Parked photo callback, delivered when a flush finds no compute queued.
     */
    private var pendingPhotoApply: (suspend (List<AlbumDetailPhotoItem>) -> Unit)? = null

    var isFullyHydrated: Boolean = false
        private set
    var isInteractionActive: Boolean = false
        private set

    fun attach() {
        reset()
    }

    /**
     * Unlike reset, detach leaves the generation, hydration flag and latest snapshots as they
     * were, and it also removes every delta listener.
     */
    fun detach() {
        computeJob?.cancel()
        idleMergeJob?.cancel()
        tailHydrationJob?.cancel()
        computeJob = null
        idleMergeJob = null
        tailHydrationJob = null
        pendingInput = null
        pendingApply = null
        pendingPhotoApply = null
        deltaListeners.clear()
    }

    fun reset() {
        generation++
        computeJob?.cancel()
        idleMergeJob?.cancel()
        tailHydrationJob?.cancel()
        computeJob = null
        idleMergeJob = null
        tailHydrationJob = null
        pendingInput = null
        pendingApply = null
        pendingPhotoApply = null
        isFullyHydrated = false
        latestOutput = null
        latestPhotos = emptyList()
        latestDelta = null
        latestPatchPrevious = emptyList()
    }

    fun addDeltaListener(listener: (AlbumDetailGridDelta) -> Unit) {
        deltaListeners.add(listener)
    }

    fun setInteractionActive(active: Boolean) {
        // Only real transitions act; ending interaction flushes whatever was parked in the
        // meantime.
        if (isInteractionActive == active) return
        isInteractionActive = active
        if (!active) flushPending()
    }

    fun scheduleCompute(
        scope: CoroutineScope,
        input: AlbumDetailGridSnapshotComputer.Input,
        onOutput: suspend (AlbumDetailGridSnapshotComputer.Output) -> Unit,
    ) {
        pendingInput = input
        pendingApply = onOutput
        // While interacting, the input stays parked until setInteractionActive(false) starts a
        // flush.
        if (!isInteractionActive) {
            scheduleIdleMerge(scope)
        }
    }

    fun recordLocalPhotoPatch(
        previous: List<AlbumDetailPhotoItem>,
        next: List<AlbumDetailPhotoItem>,
    ): AlbumDetailGridDelta {
        val delta = AlbumDetailGridDelta.compute(previous, next)
        latestDelta = delta
        latestPatchPrevious = previous
        latestPhotos = next
        // Here listeners hear only non-empty deltas, whereas publishPhotoDelta notifies them for
        // every delta.
        if (!delta.isEmpty) {
            deltaListeners.forEach { it(delta) }
        }
        return delta
    }

    fun publishPhotoDelta(
        previous: List<AlbumDetailPhotoItem>,
        next: List<AlbumDetailPhotoItem>,
        onPatched: suspend (List<AlbumDetailPhotoItem>) -> Unit,
    ) {
        val delta = AlbumDetailGridDelta.compute(previous, next)
        latestDelta = delta
        latestPatchPrevious = previous
        deltaListeners.forEach { it(delta) }
        // An empty delta keeps previous, a full-replace delta or an empty previous list takes next
        // wholesale, and any other delta is applied onto previous.
        val merged = when {
            delta.isEmpty -> previous
            delta.requiresFullReplace || previous.isEmpty() -> next
            else -> AlbumDetailGridDeltaApplier.apply(previous, delta)
        }
        latestPhotos = merged
        pendingPhotoApply = onPatched
        // If either the local flag or the shared gate reports scrolling, the callback stays parked
        // for a later flush, which will pass latestPhotos.
        val interactive = isInteractionActive || GridScrollPerformanceGate.isScrollInteractionActive()
        if (!interactive) {
            // Delivered right away with the merged list computed above.
            pendingPhotoApply?.let { patch ->
                pendingPhotoApply = null
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    patch(merged)
                }
            }
        }
    }

    fun recordOutput(output: AlbumDetailGridSnapshotComputer.Output) {
        latestOutput = output
    }

    var latestOutput: AlbumDetailGridSnapshotComputer.Output? = null
        private set

    private var latestPhotos: List<AlbumDetailPhotoItem> = emptyList()

    var latestDelta: AlbumDetailGridDelta? = null
        private set

    /** Snapshot before the last photo patch. */
    var latestPatchPrevious: List<AlbumDetailPhotoItem> = emptyList()
        private set

    internal fun advanceGeneration() {
        generation++
    }

    fun beginHeadOnlyGrid() {
        tailHydrationJob?.cancel()
        tailHydrationJob = null
        isFullyHydrated = false
    }

    fun markFullyHydrated() {
        tailHydrationJob?.cancel()
        tailHydrationJob = null
        isFullyHydrated = true
    }

    fun replaceTailHydration(
        scope: CoroutineScope,
        block: suspend () -> Unit,
    ) {
        tailHydrationJob?.cancel()
        tailHydrationJob = scope.launch {
            // Hydration waits for scrolling to stop, polling every 120 ms, and stops waiting early
            // once this job is no longer active.
            if (isInteractionActive || GridScrollPerformanceGate.isScrollInteractionActive()) {
                awaitScrollIdle()
            }
            // The flag is set before block runs, so code inside block already sees the grid as
            // fully hydrated.
            isFullyHydrated = true
            block()
        }
    }

    private suspend fun awaitScrollIdle() {
        while (isInteractionActive || GridScrollPerformanceGate.isScrollInteractionActive()) {
            if (tailHydrationJob?.isActive != true) return
            delay(SCROLL_IDLE_POLL_MS)
        }
    }

    fun recordPhotos(photos: List<AlbumDetailPhotoItem>) {
        latestPhotos = photos
        // With 72 photos or fewer the grid counts as fully hydrated; for example, 73 photos leave
        // it false.
        isFullyHydrated = photos.size <= COLD_LOAD_HEAD_CELL_COUNT || photos.isEmpty()
    }

    private fun scheduleIdleMerge(scope: CoroutineScope) {
        idleMergeJob?.cancel()
        idleMergeJob = scope.launch {
            // Each scheduleCompute cancels and restarts this 50 ms wait, so a burst of calls
            // computes only the last input.
            delay(IDLE_MERGE_DEBOUNCE_MS)
            while (isInteractionActive || GridScrollPerformanceGate.isScrollInteractionActive()) {
                delay(SCROLL_IDLE_POLL_MS)
            }
            flushPendingImmediate(scope)
        }
    }

    private fun flushPending() {
        // When no compute is queued, a flush only delivers a parked photo patch.
        if (pendingInput == null || pendingApply == null) {
            pendingPhotoApply?.let { patch ->
                pendingPhotoApply = null
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    patch(latestPhotos)
                }
            }
            return
        }
        // Otherwise the compute is started from a fresh main-immediate scope.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            flushPendingImmediate(this)
        }
    }

    private fun flushPendingImmediate(scope: CoroutineScope) {
        idleMergeJob?.cancel()
        idleMergeJob = null
        val input = pendingInput
        val apply = pendingApply
        if (input == null || apply == null) {
            pendingPhotoApply?.let { patch ->
                pendingPhotoApply = null
                scope.launch { patch(latestPhotos) }
            }
            return
        }
        pendingInput = null
        pendingApply = null
        // Taking a new generation invalidates an older compute that might finish despite the
        // cancel below.
        val gen = ++generation
        computeJob?.cancel()
        computeJob = scope.launch {
            // The computation runs off the main thread, and the result comes back on the launching
            // scope's dispatcher.
            val output = withContext(Dispatchers.Default) {
                AlbumDetailGridSnapshotComputer.compute(input)
            }
            // A newer compute or reset has superseded this result.
            if (gen != generation) return@launch
            latestOutput = output
            apply(output)
        }
    }

    internal fun coldLoadHeadCellCount(): Int = COLD_LOAD_HEAD_CELL_COUNT

    private companion object {
        const val COLD_LOAD_HEAD_CELL_COUNT = 72
        const val IDLE_MERGE_DEBOUNCE_MS = 50L
        const val SCROLL_IDLE_POLL_MS = 120L
    }

    private val deltaListeners = mutableListOf<(AlbumDetailGridDelta) -> Unit>()
}
