/*
 * Decides when the photo library needs indexing and hands that work to WorkManager under three
 * unique names: the full/incremental index, a priority index for chosen media ids, and place
 * metadata. App lifecycle calls, pause, resume, turbo and stop controls, and a MediaStore content
 * observer all lead to scheduleIndexIfNeededInternal. That method compares MediaStore photos with
 * the database index checkpoints and the stored completion count, runs integrity repairs, and then
 * either enqueues index work or runs the cheaper follow-up steps. Shared state (the debounce job,
 * clip backfill job and stall counters) lives on this singleton, and launched work runs on its own
 * IO scope.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.push.NotificationPermissionPrompt
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.timeline.GeocodingQueue
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.TimelineColdStartBackgroundWorkGate
import com.sysatra.feature.timeline.TimelineRepository
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@Singleton
class LibraryIndexScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val indexStateStore: LibraryIndexStateStore,
    private val scanProgressStore: LibraryScanProgressStore,
    internal val libraryIndexService: LibraryIndexService,
    internal val jobReader: LibraryIndexJobReader,
    private val timelineRepository: TimelineRepository,
    private val geocodingQueue: GeocodingQueue,
    private val modelPackAcquisition: ModelPackAcquisition,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other jobs; the IO
     * dispatcher fits the blocking WorkManager future .get() calls made inside these coroutines.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only tried with tryLock and never awaited, so a caller that finds it held returns at once
     * instead of queueing.
     */
    private val scheduleMutex = Mutex()
    /**
     * Set by callers that lose the tryLock race; the lock holder reads it after each pass to
     * decide whether to run again.
     */
    private val scheduleAgain = AtomicBoolean(false)

    /**
     * Latest MediaStore-triggered scheduling job, replaced on every onChange.
     */
    internal var debounceJob: Job? = null
    private var mediaStoreObserverRegistered = false
    /**
     * Read and written only by the clip backfill continuation here; exposed as internal so other
     * code in the module can read it.
     */
    internal var clipBackfillStallStreak = 0
    /**
     * Starts at -1 so the first pass sees a change for any non-negative pending count and resets
     * the streak to 0.
     */
    internal var clipBackfillLastPending = -1

    companion object {
        /**
         * Unique work name of the full/incremental index worker; enqueueIndex uses it and
         * hardStopOrganizing cancels it.
         */
        const val WORK_NAME = "library_initial_index"
        const val WORK_TAG_INCREMENTAL = "library_index_incremental"
        /**
         * With the 250 ms poll interval this gives the basic index about 10 s of waiting for
         * workers to go idle.
         */
        private const val BASIC_INDEX_IDLE_POLLS = 40
        private const val CLIP_BACKFILL_DEFER_MS = 60000L
        /**
         * 16 polls × 250 ms gives the clip backfill continuation about 4 s of waiting before it
         * gives up.
         */
        private const val CLIP_BACKFILL_IDLE_POLLS = 16
        private const val CLIP_BACKFILL_IDLE_POLL_MS = 250L
        private const val CLIP_BACKFILL_RETRY_MS = 3000L

        private const val TAG = "LibraryIndexScheduler"
    }

    /**
     * Unlike scheduleIndexIfNeeded, this waits for the cold-start gate so the index check does not
     * compete with the first timeline load.
     */
    fun scheduleInitialIndex() {
        modelPackAcquisition.kick()
        startMediaStoreMonitoring()
        scope.launch {
            TimelineColdStartBackgroundWorkGate.waitUntilReady()
            scheduleIndexIfNeededInternal()
        }
    }

    /**
     * Same as scheduleInitialIndex, but it refreshes the accessible photo set first so the check
     * sees any access changes made while the app was in the background.
     */
    fun scheduleOnResume() {
        modelPackAcquisition.kick()
        startMediaStoreMonitoring()
        scope.launch {
            TimelineColdStartBackgroundWorkGate.waitUntilReady()
            mediaStoreRepository.refreshAccessiblePhotos()
            scheduleIndexIfNeededInternal()
        }
    }

    /**
     * Empty input returns without launching; duplicate ids are removed before the priority request
     * is built.
     */
    fun schedulePriorityIndex(mediaIds: List<Long>, preferReplace: Boolean = false) {
        if (mediaIds.isEmpty()) return
        scope.launch { schedulePriorityIndexInternal(mediaIds.distinct(), preferReplace) }
    }

    /**
     * Skips the cold-start gate and does not register the MediaStore observer.
     */
    fun scheduleIndexIfNeeded() {
        modelPackAcquisition.kick()
        scope.launch { scheduleIndexIfNeededInternal() }
    }

    fun refreshModelDownloads() {
        modelPackAcquisition.kick()
    }

    /**
     * Only checked for isActive, so a completed job left in this field never blocks a new
     * continuation.
     */
    private var clipBackfillJob: Job? = null

    /**
     * A new continuation starts only when none is active. The delay is followed by a short wait
     * for index workers; when that times out, the continuation ends without retrying.
     */
    fun scheduleClipBackfillContinuation(deferMs: Long = 250L) {
        if (clipBackfillJob?.isActive == true) return
        clipBackfillJob = scope.launch {
            delay(deferMs)
            if (!awaitIndexWorkersIdle()) return@launch
            val pending = libraryIndexService.clipBackfillPendingCount()
            // Count consecutive passes in which the backlog did not shrink.
            clipBackfillStallStreak = if (pending == clipBackfillLastPending) clipBackfillStallStreak + 1 else 0
            clipBackfillLastPending = pending
            // A zero or negative backlog ends the chain here.
            if (pending <= 0) return@launch
            // Cleared before the follow-up calls so that scheduleFingerprintBackfillIfNeeded can
            // launch the next continuation; otherwise this still-running job would count as active
            // and block it.
            clipBackfillJob = null
            enqueueOutstandingCityMatching()
            scheduleFingerprintBackfillIfNeeded()
        }
    }

    /**
     * Returns true as soon as neither the full index nor the priority work is active in the same
     * poll. It returns false only after every poll found one of them busy, for example after 16
     * busy polls and 15 delays of 250 ms.
     */
    internal suspend fun awaitIndexWorkersIdle(
        reason: String = "clip backfill continuation",
        polls: Int = CLIP_BACKFILL_IDLE_POLLS,
    ): Boolean {
        repeat(polls) {
            val immediateState = workState(WORK_NAME)
            val priorityState = workState("library_index_priority")
            if (!LibraryIndexSchedulingPolicy.isWorkActive(immediateState) &&
                !LibraryIndexSchedulingPolicy.isWorkActive(priorityState)) {
                return true
            }
            delay(CLIP_BACKFILL_IDLE_POLL_MS)
        }
        Log.w(TAG, "$reason timed out waiting for workers")
        return false
    }

    /**
     * Reads only the first WorkInfo of the unique chain, and blocks the current thread on the
     * ListenableFuture; null means nothing was ever enqueued under that name.
     */
    internal suspend fun workInfo(uniqueName: String): WorkInfo? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get().firstOrNull()

    private suspend fun workState(uniqueName: String): WorkInfo.State? = workInfo(uniqueName)?.state

    // Concurrent requests are coalesced: the holder of the lock reruns once more if asked again meanwhile.
    internal suspend fun scheduleIndexIfNeededInternal() {
        // A failed tryLock does not wait. Because the flag is cleared at the start of each pass,
        // any number of requests that arrive during one pass add exactly one more pass.
        if (!scheduleMutex.tryLock()) {
            scheduleAgain.set(true)
            Log.d(TAG, "schedule queued: already in flight")
            return
        }
        try {
            do {
                scheduleAgain.set(false)
                scheduleIndexIfNeededLocked()
            } while (scheduleAgain.get())
        } finally {
            scheduleMutex.unlock()
        }
    }

    /**
     * Runs only under scheduleMutex. Steps in order: housekeeping, reconcile, integrity checks,
     * then one of three outcomes: the synced-library path, a postprocess when the counts line up,
     * or an index enqueue.
     */
    private suspend fun scheduleIndexIfNeededLocked() {
        enqueueOutstandingCityMatching()
        NotificationPermissionPrompt.requestIfNeeded(context)
        scanProgressStore.hydrateFromPersistence()
        // A failed deletion catch-up is logged and scheduling goes on, so one bad pass cannot
        // block indexing.
        runCatching { timelineRepository.applyLibraryDeletionCatchUp() }
            .onFailure { Log.w(TAG, "library deletion catch-up failed", it) }
        val photos = mediaStoreRepository.loadPhotos()
        // Runs before the checkpoints are read here, so the completed count read on the next lines
        // already reflects any markCompleted it made.
        reconcileAccessibleLibraryScope(photos)
        val checkpoints = database.localAssetDao().getAllIndexCheckpoints()
        // Maps mediaId to indexedAt; a photo counts as indexed when its id has an entry with a
        // non-null indexedAt.
        val indexedById = checkpoints.associate { it.mediaId to it.indexedAt }

        // A var because the integrity step below may reset it to 0, which makes the needs-index
        // check treat the library as not completed.
        var completedCount = indexStateStore.getCompletedMediaCount()
        val indexedAccessible = photos.count { indexedById[it.id] != null }
        val violations = LibraryIndexIntegrityChecker.evaluate(
            LibraryIndexIntegrityChecker.Snapshot(
                libraryPhotoCount = photos.size,
                visibleIndexedCount = indexedAccessible,
                completedMediaCount = completedCount,
                personClusterCount = database.personClusterDao().count(),
                photoFaceLinkCount = database.photoFaceDao().count(),
                burstTaggedCount = database.localAssetDao().countBurstTagged(),
                indexedAssetsWithFaceCount = database.localAssetDao().countIndexedWithDetectedFaces(),
            ),
        )
        if (LibraryIndexIntegrityChecker.shouldClearCompletionMarker(violations)) {
            Log.w(TAG, "integrity: clear stale completion marker violations=$violations")
            // Clears the stored marker and resets the progress UI together, so the banner does not
            // keep showing a finished scan.
            indexStateStore.clearCompleted()
            scanProgressStore.markIdle()
            completedCount = 0
        }
        if (LibraryIndexIntegrityChecker.shouldResetFaceIndexAndRescan(violations)) {
            // Only face data is reset; content checkpoints stay, so the next index pass need not
            // reprocess every photo's content.
            val reset = database.localAssetDao().resetFaceIndexKeepingContentCheckpoint()
            Log.w(
                TAG,
                "integrity: reset face index on $reset assets without clearing content checkpoints violations=$violations",
            )
        }

        var needsIndex = LibraryIndexNeedsDetector.needsIndexWithIndexedAt(photos, indexedById, completedCount)
        // With fewer than 2 photos no duplicate clusters can form, so the revision upgrade is
        // skipped.
        if (!needsIndex && photos.size >= 2) {
            val dupRev = indexStateStore.getPhashDupClusterRevision()
            if (dupRev < 2) {
                Log.i(TAG, "phash dup cluster revision ${indexStateStore.getPhashDupClusterRevision()}->2")
                libraryIndexService.runOrganizingPostprocess(photos.size, false)
            }
        }
        if (!needsIndex) {
            enqueueOutstandingCityMatching()
            enqueueFaceBacklogIfNeeded(photos)
            // Unconfirmed place metadata is accessible minus confirmed, clamped at 0 (500
            // accessible, 520 confirmed gives 0); a query failure also counts as 0.
            val metaPending = runCatching {
                (database.localAssetDao().countAccessibleAssets() - database.localAssetDao().countPlaceMetadataConfirmed()).coerceAtLeast(0)
            }.getOrDefault(0)
            if (metaPending > 0) {
                val sampleIds = runCatching {
                    database.localAssetDao().getPlaceMetadataUnconfirmedMediaIds(8)
                }.getOrDefault(emptyList())
                Log.i(TAG, "metadata-only pending=$metaPending sampleIds=$sampleIds")
                // While place metadata is pending, this pass ends after the metadata and backfill
                // enqueues, so the organizing postprocess and idle marking below wait for a later
                // pass.
                enqueuePlaceMetadata()
                scheduleFingerprintBackfillIfNeeded()
                return
            }

            val phashRev = indexStateStore.getPhashDupClusterRevision()
            if (LibraryIndexIntegrityChecker.shouldRunOrganizingPostprocess(violations) ||
                phashRev < 2
            ) {
                Log.i(
                    TAG,
                    "integrity: organizing postprocess violations=$violations phashDupRevision=${indexStateStore.getPhashDupClusterRevision()}->2",
                )
                libraryIndexService.runOrganizingPostprocess(photos.size, false)
            } else {
                // Stale classifier records leave progress untouched here;
                // scheduleFingerprintBackfillIfNeeded below queues their priority re-index.
                val staleCount = jobReader.staleIndexRecordCount()
                if (staleCount > 0) {
                    Log.i(TAG, "library indexed; classifier stale=$staleCount (${photos.size} photos)")
                } else {
                    Log.d(TAG, "skip: library synced (${photos.size} photos)")
                    scanProgressStore.markIdle()
                    jobReader.refreshSnapshot()
                }
            }

            scheduleFingerprintBackfillIfNeeded()
            return
        }

        val effectiveNeedsIndex = needsIndex
        // Empty pending means every accessible photo has a checkpoint, yet the detector still
        // flagged work, for example because the completion count did not match.
        val pending = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedById)
        if (pending.isEmpty()) {
            enqueueOutstandingCityMatching()
            enqueueFaceBacklogIfNeeded(photos)
            Log.i(TAG, "count aligned; organizing postprocess ${photos.size}")
            libraryIndexService.runOrganizingPostprocess(photos.size, false)
            scheduleFingerprintBackfillIfNeeded()
            return
        }
        val incremental = LibraryIndexNeedsDetector.isIncrementalRunWithIndexedAt(photos, indexedById)
        // True only when nothing is indexed yet, e.g. 1000 pending of 1000 photos.
        val fullLibraryIndex = pending.size == photos.size
        val existing = workInfo(WORK_NAME)
        val priorityState = workInfo("library_index_priority")?.state
        // While priority work is active, a queued priority job is cancelled and a running one is
        // allowed to finish. Then up to 40 polls wait for idle; on timeout nothing is enqueued and
        // a later trigger tries again.
        if (effectiveNeedsIndex &&
            LibraryIndexSchedulingPolicy.shouldDeferFullIndexWhilePriorityActive(priorityState)
        ) {
            if (pending.isEmpty()) {
                Log.d(TAG, "skip: priority index active")
                return
            }
            if (priorityState == WorkInfo.State.RUNNING) {
                Log.i(TAG, "basic index waits for clip to yield pending=${pending.size}")
            } else {
                Log.i(TAG, "cancel queued clip for basic index pending=${pending.size} state=$priorityState")
                WorkManager.getInstance(context).cancelUniqueWork("library_index_priority")
            }
            if (!awaitIndexWorkersIdle(reason = "basic index", polls = BASIC_INDEX_IDLE_POLLS)) return
        }

        // Skips only when this run is incremental and the active worker carries the incremental
        // tag; a full run is never blocked here.
        val activeIncremental = LibraryIndexSchedulingPolicy.isWorkActive(existing?.state) &&
            incremental &&
            existing?.tags?.contains(WORK_TAG_INCREMENTAL) == true
        when {
            activeIncremental -> {
                Log.d(TAG, "skip: incremental worker already active state=${existing?.state}")
                return
            }
        }
        val policy = LibraryIndexSchedulingPolicy.resolveEnqueuePolicy(
            effectiveNeedsIndex,
            existing?.state,
            incremental,
            fullLibraryIndex,
        )
        // Progress restarts only when the policy replaces existing work; with other policies the
        // running worker keeps its own counts.
        if (policy == ExistingWorkPolicy.REPLACE) {
            if (incremental) {
                // Incremental starts from the checkpoint count: 1000 photos with 50 pending gives
                // markStarted(1000, 950).
                scanProgressStore.markStarted(photos.size, photos.size - pending.size)
            } else {
                val indexedBefore = countIndexedCheckpoint(photos)
                // Cached progress counts only when its total covers the current library. Cached
                // 400 of 1200, 1000 photos and 300 checkpoints gives a start of 400. A smaller
                // cached total drops to 0, so the checkpoint count wins.
                val cachedProcessed = scanProgressStore.progress.value
                    .takeIf { it.totalCount >= photos.size }
                    ?.processedCount
                    ?: 0
                scanProgressStore.markStarted(photos.size, maxOf(indexedBefore, cachedProcessed))
            }
        }
        Log.i(
            TAG,
            "enqueue incremental=$incremental policy=$policy pending=${pending.size}/${photos.size} prior=${existing?.state}",
        )
        enqueueIndex(policy, incremental = incremental)
    }

    /**
     * Does nothing after a hard stop, so stopping cannot be undone by a scheduling pass that was
     * already running.
     */
    private suspend fun enqueueOutstandingCityMatching() {
        if (scanProgressStore.isHardStopRequested()) return
        geocodingQueue.replenishClusters()
    }

    /**
     * Stale classifier ids and fingerprint backfill go first as one deduplicated priority batch.
     * REPLACE is preferred only when stale ids exist. Clip backfill is retried only when no such
     * batch is needed and every gate passes.
     */
    internal suspend fun scheduleFingerprintBackfillIfNeeded() {
        val staleIds = libraryIndexService.mediaIdsNeedingClassifierUpgrade()
        val fingerprintIds = libraryIndexService.mediaIdsNeedingFingerprintBackfill()
        if (staleIds.isNotEmpty() || fingerprintIds.isNotEmpty()) {
            val combined = (staleIds + fingerprintIds).distinct()
            Log.i(TAG, "priority backfill stale=${staleIds.size} fingerprint=${fingerprintIds.size}")
            schedulePriorityIndexInternal(combined, preferReplace = staleIds.isNotEmpty())
            return
        }
        if (scanProgressStore.isHardStopRequested()) return
        if (!libraryIndexService.permitsClipBackfillContinuation()) return
        if (!libraryIndexService.shouldDeferClipBackfill()) return
        if (libraryIndexService.clipBackfillPendingCount() > 0) {
            Log.i(TAG, "clip backfill deferred; will retry")
            // The 3 s retry feeds scheduleClipBackfillContinuation, which returns early while an
            // earlier continuation is still active.
            scheduleClipBackfillContinuation(deferMs = CLIP_BACKFILL_RETRY_MS)
        }
    }

    /**
     * Rewrites the completion count when every accessible photo has a checkpoint. It also restarts
     * a running scan whose total no longer matches and that has processed nothing, e.g. total 900
     * with 1000 photos gives markStarted(1000, 0).
     */
    private suspend fun reconcileAccessibleLibraryScope(photos: List<MediaPhotoItem>) {
        val accessibleCount = photos.size
        val completed = indexStateStore.getCompletedMediaCount()
        val checkpoints = database.localAssetDao().getAllIndexCheckpoints()
        val indexedById = checkpoints.associate { it.mediaId to it.indexedAt }
        // An empty library is never marked completed.
        val fullyIndexed = accessibleCount > 0 && photos.all { indexedById[it.id] != null }
        if (fullyIndexed && completed != accessibleCount) {
            indexStateStore.markCompleted(accessibleCount)
        }
        val progress = scanProgressStore.progress.value
        if (progress.isRunning && progress.processedCount == 0 && accessibleCount > 0 &&
            progress.totalCount != accessibleCount
        ) {
            scanProgressStore.markStarted(accessibleCount, 0)
        }
    }

    private fun startMediaStoreMonitoring() {
        // The flag makes repeated calls register the observer only once per scheduler instance.
        if (mediaStoreObserverRegistered) return
        mediaStoreObserverRegistered = true
        // onChange callbacks are delivered on the main looper; the actual scheduling work is
        // launched onto the IO scope.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // A check that has not started yet is cancelled; one already running finishes,
                // and bursts of changes collapse through the rerun flag.
                debounceJob?.cancel()
                debounceJob = scope.launch { withContext(NonCancellable) { scheduleIndexIfNeededInternal() } }
            }
        }
        val photoUri = mediaStoreRepository.photoCollectionUri()
        val videoUri = mediaStoreRepository.videoCollectionUri()
        // true also reports changes on descendant URIs, so single-item edits under the collection
        // trigger a check.
        context.contentResolver.registerContentObserver(
            photoUri,
            true,
            observer,
        )
        context.contentResolver.registerContentObserver(
            videoUri,
            true,
            observer,
        )
        Log.i(TAG, "MediaStore observer registered on $photoUri and $videoUri")
    }

    /**
     * Does nothing while the full index work is active; otherwise it enqueues a non-incremental
     * run that replaces any finished or failed entry.
     */
    fun scheduleGpsBackfillIndex() {
        scope.launch {
            val info = workInfo(WORK_NAME)
            if (LibraryIndexSchedulingPolicy.isWorkActive(info?.state)) return@launch
            enqueueIndex(ExistingWorkPolicy.REPLACE)
        }
    }

    fun stopTurboScan() {
        scope.launch {
            hardStopOrganizing()
        }
    }

    /**
     * The hard stop flag is set before the cancels, so enqueuePlaceMetadata, city matching and the
     * content banner refresh all refuse to restart work afterwards.
     */
    fun hardStopOrganizing() {
        scanProgressStore.hardStop()
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(WORK_NAME)
        wm.cancelUniqueWork("library_index_priority")
        wm.cancelUniqueWork("library_place_metadata")
        LibraryIndexForeground.cancelAll(context)
    }

    /**
     * Cancels only the full index; queued priority work is left in place. Place metadata is
     * enqueued when unconfirmed assets remain, and query failures count as 0 so nothing is
     * enqueued then.
     */
    fun pauseContentOrganizing() {
        scanProgressStore.softPause()
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        refreshContentCapsule()
        scope.launch {
            val accessible = runCatching { database.localAssetDao().countAccessibleAssets() }.getOrDefault(0)
            val confirmed = runCatching { database.localAssetDao().countPlaceMetadataConfirmed() }.getOrDefault(0)
            if (accessible - confirmed > 0) enqueuePlaceMetadata()
        }
    }

    /**
     * Clears the pause in the progress store first, so the scheduling pass it launches is not
     * treated as paused.
     */
    fun resumeOrganizing() {
        scanProgressStore.resume()
        refreshContentCapsule()
        scope.launch { scheduleIndexIfNeededInternal() }
    }

    /**
     * After a hard stop the banner is not reposted, so the cancelled foreground notifications stay
     * gone.
     */
    private fun refreshContentCapsule() {
        if (scanProgressStore.isHardStopRequested()) return
        val ep = EntryPointAccessors.fromApplication(
            context.applicationContext,
            AppEntryPoint::class.java,
        )
        val (processed, total) = LibraryIndexForeground.bannerCounts(
            ep.placeCoverageStore(),
            scanProgressStore,
            ep.libraryAnalysisPreferences(),
        )
        LibraryIndexForeground.notifyContent(
            context,
            processed,
            total,
            scanProgressStore.isPauseRequested(),
        )
    }

    /**
     * Forces REPLACE without going through the scheduling policy, so any existing index work is
     * restarted in turbo mode. When nothing is pending it falls back to the normal scheduling
     * pass.
     */
    fun startTurboScan() {
        NotificationPermissionPrompt.requestIfNeeded(context)
        // Entered before the caller starts the thermal monitor, which may demote it at once.
        scanProgressStore.enterTurboMode()
        scope.launch {
            scanProgressStore.resume()
            val photos = mediaStoreRepository.loadPhotos()
            val checkpoints = database.localAssetDao().getAllIndexCheckpoints()
            val indexedById = checkpoints.associate { it.mediaId to it.indexedAt }
            val pending = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedById)
            if (pending.isNotEmpty()) {
                // Incremental when some photos are already indexed: 200 pending of 1000 gives
                // incremental with 800 marked done.
                val incremental = pending.size < photos.size
                val localIndexed = photos.size - pending.size
                scanProgressStore.markStarted(photos.size, localIndexed)
                Log.i(TAG, "turbo enqueue incremental=$incremental pending=${pending.size}/${photos.size} turboActive=${scanProgressStore.progress.value.isTurboActive}")
            } else {
                Log.i(TAG, "turbo no pending; keep turboActive=${scanProgressStore.progress.value.isTurboActive}")
                scheduleIndexIfNeededInternal()
                return@launch
            }
            enqueueIndex(ExistingWorkPolicy.REPLACE, incremental = pending.size < photos.size)
        }
    }

    /**
     * Counts only accessible photos whose ids have a checkpoint, so ids of deleted media do not
     * inflate the starting progress.
     */
    private suspend fun countIndexedCheckpoint(photos: List<MediaPhotoItem>): Int {
        val indexedIds = database.localAssetDao().getIndexedMediaIds().toSet()
        return photos.count { it.id in indexedIds }
    }

    private suspend fun enqueueFaceBacklogIfNeeded(photos: List<MediaPhotoItem>) {
        if (photos.isEmpty()) return
        libraryIndexService.enqueueStaleFaceBacklog()
    }

    /**
     * Gives way to the full index when the policy says so, based on its state and attempt count.
     * At most the first 300 ids are sent, comma-joined in one input string, so 450 ids send 300.
     */
    private suspend fun schedulePriorityIndexInternal(mediaIds: List<Long>, preferReplace: Boolean = false) {
        if (mediaIds.isEmpty()) return
        val full = workInfo(WORK_NAME)
        val fullState = full?.state
        val fullAttempt = full?.runAttemptCount ?: 0
        if (LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(
                fullState,
                fullAttempt,
            )
        ) {
            Log.d(TAG, "defer priority: full index active state=$fullState attempt=${full?.runAttemptCount}")
            return
        }
        val ids = mediaIds.take(300)
        val payload = ids.joinToString(",")
        Log.i(TAG, "enqueue priority count=${ids.size} preferReplace=$preferReplace")
        val request = OneTimeWorkRequestBuilder<LibraryIndexPriorityWorker>()
            .setInputData(Data.Builder().putString("priority_media_ids", payload).build())
            .build()
        val wm = WorkManager.getInstance(context)
        val existing = wm.getWorkInfosForUniqueWork("library_index_priority").get().firstOrNull()
        val state = existing?.state
        val attempt = existing?.runAttemptCount ?: 0
        val policy = LibraryIndexSchedulingPolicy.resolvePriorityEnqueuePolicy(state, attempt, preferReplace)
        // Only logs; the actual replace-or-keep choice was already made by
        // resolvePriorityEnqueuePolicy above.
        if (state == WorkInfo.State.ENQUEUED && attempt > 0 && !preferReplace) {
            Log.i(TAG, "replace backed-off priority attempt=$attempt")
        }
        wm.enqueueUniqueWork("library_index_priority", policy, request)
    }

    private fun enqueueIndex(policy: ExistingWorkPolicy, incremental: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<LibraryIndexWorker>()
            .setInputData(
                Data.Builder()
                    .putBoolean("scan_incremental", incremental)
                    .build(),
            )
            .apply { if (incremental) addTag(WORK_TAG_INCREMENTAL) }
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
    }

    /**
     * Calls WorkManager's future .get() from a non-suspend function, so it blocks the calling
     * thread; callers here reach it from coroutines on the IO scope.
     */
    private fun enqueuePlaceMetadata() {
        if (scanProgressStore.isHardStopRequested()) {
            Log.d(TAG, "place metadata enqueue skip: hard stop")
            return
        }
        val wm = WorkManager.getInstance(context)
        val existing = wm.getWorkInfosForUniqueWork("library_place_metadata").get().firstOrNull()
        val policy = LibraryIndexSchedulingPolicy.resolvePlaceMetadataEnqueuePolicy(existing?.state)
        Log.i(TAG, "enqueue place metadata policy=$policy prior=${existing?.state}")
        wm.enqueueUniqueWork(
            "library_place_metadata",
            policy,
            OneTimeWorkRequestBuilder<LibraryPlaceMetadataWorker>().build(),
        )
    }
}
