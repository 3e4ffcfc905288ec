/*
 * Turns three event streams into indexing work: unconfirmed-asset events, saved index batches, and
 * changes in whether the photos timeline is active. An unconfirmed event tied to a manual album
 * enrollment first records the given ids under that album, then schedules priority indexing. Each
 * saved batch then hands the remembered ids back to album sync. When the timeline goes from active
 * to inactive, a debounced resume backfill schedules one batch of missing or stale ids and drains
 * every remembered enrollment. A lock plus a volatile flag allow only one resume backfill at a
 * time.
 */
package com.sysatra.app.indexing

import android.util.Log

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.datastore.UnconfirmedAssetsNeedIndexingEventBus
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.ManualAlbumEnrollContinuation
import com.sysatra.feature.shared.manualEnrollIdsToRemember
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.TimelineColdStartBackgroundWorkGate

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 중단(pending) 작업 재개 시 MediaStore 백필 + events 수집 */
@Singleton
class UnconfirmedAssetBackfillCoordinator @Inject constructor(
    private val eventBus: UnconfirmedAssetsNeedIndexingEventBus,
    private val indexScheduler: LibraryIndexScheduler,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val scanProgressStore: LibraryScanProgressStore,
    private val indexBatchEventBus: LibraryIndexBatchEventBus,
    private val manualEnrollContinuation: ManualAlbumEnrollContinuation,
    private val albumSyncService: AlbumSyncService,
) {
    /**
     * SupervisorJob keeps a failure in one collector or backfill from cancelling the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var resumeBackfillInFlight = false

    init {
        scope.launch {
            eventBus.events.collect { payload ->
                Log.i(TAG, "unconfirmed event ids=${payload.mediaIds.size}")
                // Events that are not tied to manual enrollment, or that have a blank album id,
                // only get indexed.
                if (!payload.rememberForManualEnroll || payload.albumId.isBlank()) {
                    indexScheduler.schedulePriorityIndex(payload.mediaIds)
                    return@collect
                }
                // Only checkpoints with a non-null indexedAt count as indexed, and their ids
                // become strings to match the event ids.
                val indexed = database.localAssetDao().getAllIndexCheckpoints()
                    .filter { it.indexedAt != null }
                    .map { it.mediaId.toString() }
                    .toSet()
                val toRemember = manualEnrollIdsToRemember(
                    payload.mediaIds.map { it.toString() },
                    indexed,
                )
                if (toRemember.isNotEmpty()) {
                    manualEnrollContinuation.remember(payload.albumId, toRemember)
                }
                // Indexing is scheduled even when nothing was remembered.
                indexScheduler.schedulePriorityIndex(payload.mediaIds)
            }
        }
        scope.launch {
            indexBatchEventBus.events.collect { event ->
                if (event is LibraryIndexBatchEvent.BatchSaved) {
                    continueManualEnroll(event.mediaIds.map { it.toString() }.toSet())
                }
            }
        }
        scope.launch {
            // Seeding with the current state means only a real active-to-inactive change triggers
            // a backfill, not the first value collected.
            var wasActive = TimelineAttentionGate.isPhotosTimelineActive
            TimelineAttentionGate.activeFlow.collect { active ->
                if (wasActive && !active) {
                    scheduleResumeBackfill()
                }
                wasActive = active
            }
        }
    }

    private suspend fun continueManualEnroll(indexedIds: Set<String>) {
        // For each album, the callback returns the ids that album sync left unconfirmed.
        manualEnrollContinuation.drain(indexedIds) { albumId, ids ->
            albumSyncService.enqueueLocalAddWithResult(albumId, ids).unconfirmedLocalIds.toSet()
        }
    }

    fun scheduleResumeBackfill() {
        synchronized(this) {
            // A call made while a backfill is pending or running is dropped, not queued.
            if (resumeBackfillInFlight) return
            resumeBackfillInFlight = true
        }
        scope.launch {
            try {
                delay(RESUME_BACKFILL_DEBOUNCE_MS)
                TimelineColdStartBackgroundWorkGate.waitUntilReady()
                // Returning here still runs the finally block, so the flag is reset.
                if (scanProgressStore.isPauseRequested()) return@launch
                drainOneBatchRound()
                manualEnrollContinuation.drainAll { albumId, ids ->
                    albumSyncService.enqueueLocalAddWithResult(albumId, ids).unconfirmedLocalIds.toSet()
                }
            } finally {
                // Runs on success, early return, exception or cancellation, so a failed run never
                // blocks later backfills.
                resumeBackfillInFlight = false
            }
        }
    }

    internal suspend fun drainOneBatchRound() {
        if (scanProgressStore.isPauseRequested()) return
        val photos = mediaStoreRepository.loadPhotos()
        val checkpointDao = database.localAssetDao()
        val checkpoints = checkpointDao.getAllIndexCheckpoints()
        // If two checkpoints share a mediaId, associate keeps the later one.
        val checkpointByMediaId = checkpoints.associate { it.mediaId to it.indexedAt }

        val unindexed = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, checkpointByMediaId)
            .take(RESUME_BACKFILL_MAX_IDS)
            .map { it.id }
        // Unindexed photos take precedence: a round that finds any returns before checking stale
        // classifiers.
        if (unindexed.isNotEmpty()) {
            Log.i(TAG, "resume backfill unindexed=${unindexed.size}")
            indexScheduler.schedulePriorityIndex(unindexed)
            return
        }

        // Uses the same 300-id cap as the unindexed path.
        val stale = checkpointDao.getStaleClassifierMediaIds(
            RESUME_BACKFILL_MAX_IDS,
            6,
            "mlkit-v2",
        )
        if (stale.isNotEmpty()) {
            Log.i(TAG, "resume backfill stale=${stale.size}")
            indexScheduler.schedulePriorityIndex(stale, true)
        }
    }

    companion object {
        private const val TAG = "UnconfirmedBackfill"
        private const val RESUME_BACKFILL_MAX_IDS = 300
        private const val RESUME_BACKFILL_DEBOUNCE_MS = 400L
    }
}
