/*
 * Keeps the photo list shown by the timeline grid and publishes it as a StateFlow, together with a
 * versioned delta that describes each change. Full lists passed to ingest are staged in
 * pendingPhotos and merged after a debounce, and only while no grid scroll is active. A first list
 * larger than 600 is published as a 600-item head window, and the rest is added through
 * prefetchTail in steps of up to 200. BatchSaved ids are held out of view until a PostprocessBatch
 * or a 10-second fallback releases them into new or dirty id sets, which a budgeted merge applies
 * a slice at a time. Most entry points are @Synchronized on the store, and background coroutines
 * take the same lock before they touch shared state.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.common.GridScrollPerformanceGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class TimelineSnapshotStore @Inject constructor(
    private val batchEventBus: LibraryIndexBatchEventBus,
) {
    /**
     * SupervisorJob keeps a failed merge, fallback or collector coroutine from cancelling its
     * siblings. No code here cancels the scope itself, so its jobs live as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * After publishFull this list is ordered by dateTakenMillis descending, then by id descending.
     * A FullReload from publishDelta is ordered by date only.
     */
    private val _publishedPhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())
    val publishedPhotos: StateFlow<List<TimelinePhoto>> = _publishedPhotos.asStateFlow()

    private val _lastDelta = MutableStateFlow(TimelineSnapshotDelta.empty)
    val lastDelta: StateFlow<TimelineSnapshotDelta> = _lastDelta.asStateFlow()

    /**
     * This is the last full list known to the store, before the hold filter. Prefetch paging and
     * budgeted merges both resolve photos from it.
     */
    private var latestIngestPhotos: List<TimelinePhoto> = emptyList()
    /**
     * Holds ids that were saved but not yet postprocessed. applyHoldFilter and resolve keep them
     * out of the window unless they are already published.
     */
    private val pendingHeldUntilPostprocess = LinkedHashSet<Long>()
    /**
     * Each key is the exact id set of one BatchSaved event, so a repeated identical set replaces
     * its earlier job.
     */
    private val heldFallbackJobs = LinkedHashMap<Set<Long>, Job>()

    /**
     * Released ids that were not yet in the window when released. pendingDirtyIds holds ids
     * already shown that need their data refreshed.
     */
    private val pendingNewIds = LinkedHashSet<Long>()
    private val pendingDirtyIds = LinkedHashSet<Long>()
    /**
     * When true, the next flush discards both id sets and merges the whole staged list instead.
     */
    private var needsFullReconcile = false
    /**
     * A null value means no full list is staged, and performFullPendingMerge then does nothing.
     */
    private var pendingPhotos: List<TimelinePhoto>? = null
    internal var version: Int = 0
    private var idleMergeJob: Job? = null
    private var tailHydrationJob: Job? = null
    private var lastPrefetchAtElapsedMs = 0L
    private var heartbeatJob: Job? = null

    /**
     * Starts true, so an empty store reports that nothing is left to load.
     */
    private val _isFullyHydrated = MutableStateFlow(true)
    val isFullyHydrated: StateFlow<Boolean> = _isFullyHydrated.asStateFlow()

    private val _isTailHydrating = MutableStateFlow(false)
    val isTailHydrating: StateFlow<Boolean> = _isTailHydrating.asStateFlow()

    /**
     * GpsPrefetched events are consumed but cause no change here.
     */
    init {
        scope.launch {
            batchEventBus.events.collect { event ->
                when (event) {
                    is LibraryIndexBatchEvent.BatchSaved -> onBatchSaved(event.mediaIds)
                    is LibraryIndexBatchEvent.PostprocessBatch -> onPostprocessBatch(event.mediaIds)
                    is LibraryIndexBatchEvent.GpsPrefetched -> Unit
                }
            }
        }
        scope.launch {
            // When a scroll ends, a merge is scheduled so that work skipped during the scroll
            // still runs.
            GridScrollPerformanceGate.scrollInteractionActiveFlow.collect { active ->
                if (!active) {
                    scheduleIdleMerge()
                }
            }
        }
        startReconcileHeartbeat()
    }

    @Synchronized
    fun reset() {
        idleMergeJob?.cancel()
        tailHydrationJob?.cancel()
        heldFallbackJobs.values.forEach { it.cancel() }
        heldFallbackJobs.clear()
        // The heartbeat is cancelled and restarted at once, so periodic reconcile keeps running
        // after a reset.
        heartbeatJob?.cancel()
        heartbeatJob = null
        startReconcileHeartbeat()
        idleMergeJob = null
        tailHydrationJob = null
        pendingPhotos = null
        latestIngestPhotos = emptyList()
        pendingHeldUntilPostprocess.clear()
        pendingNewIds.clear()
        pendingDirtyIds.clear()
        needsFullReconcile = false
        lastPrefetchAtElapsedMs = 0L
        version = 0
        _publishedPhotos.value = emptyList()
        _lastDelta.value = TimelineSnapshotDelta.empty
        _isFullyHydrated.value = true
        _isTailHydrating.value = false
    }

    @Synchronized
    fun ingest(photos: List<TimelinePhoto>) {
        latestIngestPhotos = photos
        pendingPhotos = photos
        // Nothing is published yet, so the list goes out at once. An empty list returns there
        // without publishing, but it stays staged.
        if (_publishedPhotos.value.isEmpty()) {
            publishFirstIngest(photos)
            return
        }
        // While a scroll is active the list stays staged, and the scroll-stop collector merges it
        // later.
        if (isInteractionBlocked()) return
        scheduleIdleMerge()
    }

    @Synchronized
    fun appendPrefetchPage(page: List<TimelinePhoto>, hasMore: Boolean) {
        val current = _publishedPhotos.value
        if (current.isEmpty()) {
            if (page.isEmpty()) return
            _isFullyHydrated.value = !hasMore
            _isTailHydrating.value = hasMore
            publishFull(page)
            latestIngestPhotos = page
            return
        }

        // Ids already in the window are dropped from the page. For example, a page of 800 whose
        // first 600 are already shown adds only 200, and the merged list is resorted by date then
        // id.
        val existingIds = current.mapTo(HashSet()) { it.id }
        val newPage = page.filter { it.id !in existingIds }
        // Nothing new arrived, so tail hydration ends and only the hasMore flag is recorded.
        if (newPage.isEmpty()) {
            _isTailHydrating.value = false
            _isFullyHydrated.value = !hasMore
            return
        }

        val merged = (current + newPage).sortedWith(
            compareByDescending<TimelinePhoto> { it.dateTakenMillis }
                .thenByDescending { it.id },
        )
        latestIngestPhotos = merged
        _isTailHydrating.value = hasMore
        _isFullyHydrated.value = !hasMore
        publishDelta(current, merged)
    }

    /**
     * Not synchronized. It writes only the two state flows.
     */
    fun markCaughtUp() {
        _isTailHydrating.value = false
        _isFullyHydrated.value = true
    }

    fun setTailHydrating(hydrating: Boolean) {
        _isTailHydrating.value = hydrating
    }

    @Synchronized
    fun replacePublishedWindow(photos: List<TimelinePhoto>, hasMore: Boolean) {
        // Cancelling the debounced merge and dropping the staged list stops an older pending merge
        // from overwriting this window.
        idleMergeJob?.cancel()
        idleMergeJob = null
        pendingPhotos = null
        latestIngestPhotos = photos
        _isFullyHydrated.value = !hasMore
        _isTailHydrating.value = hasMore
        if (photos.isEmpty()) {
            // An empty window still bumps the version and emits a FullReload.
            version++
            _publishedPhotos.value = emptyList()
            _lastDelta.value = TimelineSnapshotDelta(
                version = version,
                kind = TimelineSnapshotDelta.Kind.FullReload,
            )
            return
        }
        publishFull(photos)
    }

    @Synchronized
    fun prefetchTail() {
        // Example: 600 published and 1,000 visible gives nextSize 800. The first 800 visible
        // photos go to appendPrefetchPage, which keeps 200 new ones, with hasMore true.
        val visible = applyHoldFilter(latestIngestPhotos)
        val published = _publishedPhotos.value
        if (published.isEmpty() || visible.isEmpty()) return
        if (published.size >= visible.size) {
            markCaughtUp()
            return
        }
        // nanoTime is monotonic, so the 50 ms throttle is unaffected by wall-clock changes.
        val nowMs = System.nanoTime() / 1_000_000L
        if (nowMs - lastPrefetchAtElapsedMs < 50L) {
            return
        }
        lastPrefetchAtElapsedMs = nowMs
        val nextSize = minOf(
            published.size + 200,
            visible.size,
        )
        val nextPage = visible.take(nextSize)
        val hasMore = nextPage.size < visible.size
        appendPrefetchPage(nextPage, hasMore = hasMore)
    }

    private fun publishFirstIngest(photos: List<TimelinePhoto>) {
        if (photos.isEmpty()) return
        // Over 600 photos, only a head window is published. From 300 to 600, everything is
        // published but marked not fully hydrated, and the list stays staged for a later merge.
        // Under 300 counts as hydrated.
        if (photos.size > 600) {
            publishHeadWindow(photos)
            return
        }
        pendingPhotos = null
        val hydrated = photos.size < 300
        _isFullyHydrated.value = hydrated
        _isTailHydrating.value = false
        latestIngestPhotos = photos
        if (!hydrated) {
            pendingPhotos = photos
        }
        publishFull(photos)
    }

    @Synchronized
    private fun onBatchSaved(mediaIds: List<Long>) {
        // Saves that arrive before anything is published, or with no ids, are not held.
        if (_publishedPhotos.value.isEmpty() || mediaIds.isEmpty()) return
        pendingHeldUntilPostprocess.addAll(mediaIds)
        scheduleHeldBatchFallbackRelease(mediaIds.toSet())
    }

    @Synchronized
    private fun onPostprocessBatch(mediaIds: List<Long>) {
        releaseHeldBatchIds(mediaIds.toSet())
        // markDirty moves every id of the batch into the dirty set, including ones just released
        // as new. mergeBudgetedIds still inserts ids that are not yet in the window, whichever set
        // they came from.
        markDirty(mediaIds)
        // The full list is restaged so that a flush has something to merge once the id sets are
        // drained.
        pendingPhotos = latestIngestPhotos
        if (!isInteractionBlocked()) {
            scheduleIdleMerge()
        }
    }

    private fun markDirty(mediaIds: List<Long>) {
        // Nothing is recorded while the window is empty, since the first publication carries
        // everything.
        if (mediaIds.isEmpty() || _publishedPhotos.value.isEmpty()) return
        val ids = mediaIds.toSet()
        pendingDirtyIds.addAll(ids)
        pendingNewIds.removeAll(ids)
    }

    private fun releaseHeldBatchIds(postprocessIds: Set<Long>) {
        // Example: held {1,2,3} from one batch. Postprocess {1,2,3} releases all three and cancels
        // that key's job. Postprocess {1,2} releases only 1 and 2, and key {1,2,3} stays while 3
        // is held.
        val released = pendingHeldUntilPostprocess.intersect(postprocessIds)
        if (released.isEmpty()) return
        pendingHeldUntilPostprocess.removeAll(released)
        heldFallbackJobs.remove(released)?.cancel()
        // Fallback jobs whose ids are no longer held at all are cancelled as well, even when their
        // key differs from the released set.
        heldFallbackJobs.keys.filter { key -> key.none { it in pendingHeldUntilPostprocess } }
            .forEach { key -> heldFallbackJobs.remove(key)?.cancel() }
        val visibleIds = _publishedPhotos.value.mapTo(HashSet()) { it.id }
        released.forEach { id ->
            if (id in visibleIds) pendingDirtyIds.add(id) else pendingNewIds.add(id)
        }
    }

    // Releases held ids on its own if no postprocess batch arrives for them in time.
    private fun scheduleHeldBatchFallbackRelease(ids: Set<Long>) {
        heldFallbackJobs[ids]?.cancel()
        heldFallbackJobs[ids] = scope.launch {
            delay(10_000L)
            synchronized(this@TimelineSnapshotStore) {
                // Removes the entry only if it is still this job, so a newer job registered for
                // the same set is not dropped.
                if (heldFallbackJobs[ids] === coroutineContext[Job]) heldFallbackJobs.remove(ids)
                val stillHeld = pendingHeldUntilPostprocess.intersect(ids)
                // A postprocess batch already released these ids, so the fallback has nothing to
                // do.
                if (stillHeld.isEmpty()) return@launch
                pendingHeldUntilPostprocess.removeAll(stillHeld)
                val visibleIds = _publishedPhotos.value.mapTo(HashSet()) { it.id }
                stillHeld.forEach { id ->
                    if (id in visibleIds) pendingDirtyIds.add(id) else pendingNewIds.add(id)
                }
                pendingPhotos = latestIngestPhotos
                if (!isInteractionBlocked()) {
                    scheduleIdleMerge()
                }
            }
        }
    }

    private fun isInteractionBlocked(): Boolean =
        GridScrollPerformanceGate.isScrollInteractionActive()

    @Synchronized
    private fun scheduleIdleMerge() {
        // Each call cancels the previous job, so calls that keep arriving within
        // IDLE_MERGE_DEBOUNCE_MS push the merge back.
        if (isInteractionBlocked()) return
        idleMergeJob?.cancel()
        idleMergeJob = scope.launch {
            delay(IDLE_MERGE_DEBOUNCE_MS)
            // A scroll may have started during the wait. The scroll-stop collector reschedules the
            // merge later.
            if (isInteractionBlocked()) return@launch
            flushPending()
        }
    }

    @Synchronized
    private fun flushPending() {
        // A forced reconcile wins over the id sets. Otherwise budgeted id merges run before any
        // whole-list merge.
        if (needsFullReconcile) {
            needsFullReconcile = false
            pendingNewIds.clear()
            pendingDirtyIds.clear()
            performFullPendingMerge()
            return
        }
        if (hasPendingReconcile()) {
            performBudgetedMerge()
            return
        }
        performFullPendingMerge()
    }

    private fun performFullPendingMerge() {
        val pending = pendingPhotos ?: return
        pendingPhotos = null
        val visible = applyHoldFilter(pending)
        val published = _publishedPhotos.value
        // Example: published 600, not fully hydrated, visible 900. Only the 600 photos already
        // shown are updated, and the list stays staged for prefetching.
        if (published.isEmpty() && visible.size > 600) {
            publishHeadWindow(visible)
            return
        }
        if (published.isNotEmpty() && visible.size > published.size && !_isFullyHydrated.value) {
            // Only patch photos already in the window; the tail is left for prefetching.
            val latestById = visible.associateBy { it.id }
            val patched = published.map { photo -> latestById[photo.id] ?: photo }
            latestIngestPhotos = pending
            pendingPhotos = pending
            if (patched != published) {
                publishDelta(published, patched)
            }
            return
        }
        // A smaller list of at most 600 is not published. pendingPhotos was already cleared above,
        // so this staged list is discarded.
        if (published.isNotEmpty() && visible.size < published.size &&
            visible.size <= 600
        ) {
            return
        }
        publishDelta(published, visible)
    }

    private fun performBudgetedMerge() {
        val budget = MERGE_BUDGET_PER_FRAME
        // New ids take the budget first, and dirty ids get what remains. With a budget of 50, 30
        // new and 40 dirty ids give 30 new and 20 dirty, and the 20 dirty ids left over trigger
        // another scheduled merge.
        val newBudget = minOf(pendingNewIds.size, budget)
        val dirtyBudget = minOf(pendingDirtyIds.size, (budget - newBudget).coerceAtLeast(0))
        val takenNewIds = pendingNewIds.take(newBudget)
        val takenDirtyIds = pendingDirtyIds.take(dirtyBudget)
        takenNewIds.forEach { pendingNewIds.remove(it) }
        takenDirtyIds.forEach { pendingDirtyIds.remove(it) }
        if (takenNewIds.isEmpty() && takenDirtyIds.isEmpty()) return

        mergeBudgetedIds(takenNewIds, takenDirtyIds)

        if (hasPendingReconcile()) {
            scheduleIdleMerge()
        }
    }

    private fun mergeBudgetedIds(newIds: List<Long>, dirtyIds: List<Long>) {
        // Ids missing from latestIngestPhotos resolve to null and are dropped. They were already
        // removed from the pending sets, so they are not retried.
        val byId = latestIngestPhotos.associateBy { it.id }
        val visibleIds = _publishedPhotos.value.mapTo(HashSet()) { it.id }

        fun resolve(id: Long): TimelinePhoto? {
            val photo = byId[id] ?: return null
            // A photo that is still held stays hidden unless it is already shown.
            if (pendingHeldUntilPostprocess.contains(photo.id) && photo.id !in visibleIds) {
                return null
            }
            return photo
        }

        val resolved = (newIds + dirtyIds)
            .distinct()
            .mapNotNull(::resolve)
        if (resolved.isEmpty()) return

        val currentPhotos = _publishedPhotos.value
        // With nothing on screen, a whole-list merge of the latest ingest runs instead.
        if (currentPhotos.isEmpty()) {
            pendingPhotos = latestIngestPhotos
            performFullPendingMerge()
            return
        }

        val merged = currentPhotos.toMutableList()
        // Photos already shown are replaced in place. Others are inserted by date.
        resolved.forEach { photo ->
            val existingIndex = merged.indexOfFirst { it.id == photo.id }
            if (existingIndex >= 0) {
                merged[existingIndex] = photo
            } else {
                insertSortedDescending(merged, photo)
            }
        }
        publishDelta(currentPhotos, merged)
    }

    private fun insertSortedDescending(target: MutableList<TimelinePhoto>, photo: TimelinePhoto) {
        if (target.any { it.id == photo.id }) return
        // Inserts before the first strictly older photo, so an equal date goes after existing
        // photos of that date. For example, dates [30,20,10] with a new 20 insert at index 2. Ties
        // are not ordered by id here.
        val index = target.indexOfFirst { it.dateTakenMillis < photo.dateTakenMillis }
        if (index < 0) {
            target.add(photo)
        } else {
            target.add(index, photo)
        }
    }

    private fun hasPendingReconcile(): Boolean =
        pendingNewIds.isNotEmpty() || pendingDirtyIds.isNotEmpty()

    internal fun hasPendingReconcileForTest(): Boolean = hasPendingReconcile()

    internal fun pendingReconcileCountForTest(): Int =
        pendingNewIds.size + pendingDirtyIds.size

    private fun startReconcileHeartbeat() {
        heartbeatJob?.cancel()
        // Each tick restages the list and schedules a merge while reconcile ids remain. This
        // covers merges that were skipped because a scroll was active when they were scheduled.
        heartbeatJob = scope.launch {
            delay(TimelineSnapshotReconcileConfig.heartbeatIntervalMs)
            while (true) {
                synchronized(this@TimelineSnapshotStore) {
                    if (_publishedPhotos.value.isNotEmpty() && hasPendingReconcile()) {
                        pendingPhotos = latestIngestPhotos
                        if (!isInteractionBlocked()) {
                            scheduleIdleMerge()
                        }
                    }
                }
                delay(TimelineSnapshotReconcileConfig.heartbeatIntervalMs)
            }
        }
    }

    @Synchronized
    fun scheduleFullReconcile() {
        // The flag makes the next flush merge the whole latest list, and the queued id sets are
        // discarded.
        needsFullReconcile = true
        pendingPhotos = latestIngestPhotos
        scheduleIdleMerge()
    }

    @Synchronized
    fun publishOptimisticPatches(patches: List<TimelinePhoto>) {
        if (patches.isEmpty()) return
        val current = _publishedPhotos.value
        if (current.isEmpty()) return
        val byId = patches.associateBy { it.id }
        // Only photos already in the window are replaced, so patches for other ids are ignored.
        // latestIngestPhotos keeps the unpatched data, and a later full merge publishes from it.
        val next = current.map { photo -> byId[photo.id] ?: photo }
        publishDelta(current, next)
    }

    @Synchronized
    fun publishOptimisticRemovals(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val idSet = ids.toSet()
        val current = _publishedPhotos.value
        if (current.isEmpty()) return
        val next = current.filter { it.id !in idSet }
        if (next.size == current.size) return
        // Filtering the staged lists too keeps a later merge or prefetch from bringing the removed
        // photos back.
        latestIngestPhotos = latestIngestPhotos.filter { it.id !in idSet }
        pendingPhotos = pendingPhotos?.filter { it.id !in idSet }
        publishDelta(current, next)
    }

    private fun publishHeadWindow(full: List<TimelinePhoto>) {
        // The head is cut from the hold-filtered list. The unfiltered full list is kept as both
        // latest and staged for later paging and merges.
        val visible = applyHoldFilter(full)
        val head = visible.take(600)
        latestIngestPhotos = full
        pendingPhotos = full
        _isFullyHydrated.value = false
        _isTailHydrating.value = true
        publishFull(head)
    }

    // Hides photos still waiting for postprocess unless they are already on screen.
    private fun applyHoldFilter(photos: List<TimelinePhoto>): List<TimelinePhoto> {
        // With nothing held, the same list is returned without copying.
        if (pendingHeldUntilPostprocess.isEmpty()) return photos
        val visibleIds = _publishedPhotos.value.mapTo(HashSet()) { it.id }
        return photos.filter { photo ->
            !(pendingHeldUntilPostprocess.contains(photo.id) && photo.id !in visibleIds)
        }
    }

    private fun publishFull(photos: List<TimelinePhoto>) {
        // Always emits a FullReload, whatever was published before.
        version++
        _publishedPhotos.value = photos.sortedWith(
            compareByDescending<TimelinePhoto> { it.dateTakenMillis }
                .thenByDescending { it.id },
        )
        _lastDelta.value = TimelineSnapshotDelta(
            version = version,
            kind = TimelineSnapshotDelta.Kind.FullReload,
        )
    }

    private fun publishDelta(previous: List<TimelinePhoto>, next: List<TimelinePhoto>) {
        version++
        val nextById = next.associateBy { it.id }
        // TimelineSnapshotDelta.compute decides the kind. For a FullReload the next list is
        // resorted by date only. Otherwise the applier builds the list from the previous one, the
        // delta and the lookup of next photos by id.
        val delta = TimelineSnapshotDelta.compute(previous, next, version)
        val orderedPhotos = if (delta.kind == TimelineSnapshotDelta.Kind.FullReload) {
            next.sortedWith(compareByDescending<TimelinePhoto> { it.dateTakenMillis })
        } else {
            TimelineSnapshotDeltaApplier.apply(previous, delta, nextById)
        }
        _publishedPhotos.value = orderedPhotos
        _lastDelta.value = delta
    }
}
