package com.sysatra.app.indexing

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val albumSyncScheduler: AlbumSyncScheduler,
    private val photoFaceIndexer: PhotoFaceIndexer,
    private val scanProgressStore: LibraryScanProgressStore,
    private val indexStateStore: LibraryIndexStateStore,
    private val clusterCoordinator: LibraryIndexClusterCoordinator,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val jobReader: LibraryIndexJobReader,
    private val writeBuffer: IndexBatchWriteBuffer,
) {

    // Incremental indexing run: loads photos, diffs them against the stored checkpoints,
    // indexes the pending ones in chunks and then finishes the clustering and completion steps.
    suspend fun runIncrementalIndex(
        onBatchProgress: suspend (processed: Int, total: Int) -> Unit,
    ) {
        val nestedContentIndex = beginContentIndex()
        try {
            val photos = mediaStoreRepository.loadPhotos()
            runPlaceMetadataPass(photos)
            seedSemanticLiveProgress()
            val checkpoints = database.localAssetDao().getAllIndexCheckpoints()
            val indexedAtByMediaId = checkpoints.associate { it.mediaId to it.indexedAt }
            val unindexed = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedAtByMediaId)
            if (unindexed.isEmpty()) {
                // Even with nothing new to index, a non-empty library still runs the organizing
                // postprocess. Only an empty library goes straight to idle.
                if (photos.isNotEmpty()) {
                    runOrganizingPostprocess(photos.size, false)
                } else {
                    scanProgressStore.markIdle()
                    jobReader.refreshSnapshot()
                }
                return
            }

            val total = photos.size
            // Photos that already have checkpoints count as done up front. For example, 120 photos
            // with 20 unindexed gives preindexed 100, so progress starts at 100/120.
            val preindexed = total - unindexed.size
            scanProgressStore.markStarted(total, preindexed)
            onBatchProgress(preindexed, total)

            var processed = 0
            // One cached-row lookup per chunk. For example, 120 unindexed photos make chunks of
            // 50, 50 and 20.
            unindexed.chunked(50).forEach { chunk ->
                val cachedByMediaId = database.localAssetDao()
                    .getByMediaIdsSafe(chunk.map { it.id })
                    .associateBy { it.mediaId }

                for (photo in chunk) {
                    val entity = indexPhoto(photo, cachedByMediaId[photo.id])
                    writeBuffer.append(entity)
                    if (writeBuffer.shouldFlush(isInteractionPaused())) {
                        flushPendingWrites(null)
                    }
                    processed++
                    scanProgressStore.updateProcessed(preindexed + processed, total, null)
                    onBatchProgress(preindexed + processed, total)
                    // Checks the row cached before this run, not the freshly indexed entity.
                    applyThermalCooldown(
                        ContentClassifierConfig.needsReclassification(cachedByMediaId[photo.id]),
                    )
                }

                awaitWhilePaused()
                flushPendingWrites(null)
            }

            awaitWhilePaused()
            flushPendingWrites(null, true)
            // The full reconcile starts only after queued cluster flushes have drained.
            clusterFlushDriver.awaitDrained()
            // Uses the whole library size, not the unindexed count. A library of one photo skips
            // the full reconcile and the cluster revision mark.
            if (total >= 2) {
                scanProgressStore.markFinalizing(total)
                val clustersTouched = clusterCoordinator.clusterFullReconcile()
                indexStateStore.markPhashDupClusterRevision(2)
                clusterFlushDriver.emitPostprocess(clustersTouched)
            }
            photoFaceIndexer.reconcileClusterFaceCounts()
            albumSyncScheduler.scheduleFlushAllCoalesced()
            indexStateStore.markCompleted(total)
            scanProgressStore.markComplete()
            jobReader.refreshSnapshot()
        } finally {
            // Runs on every exit, including the early return and any exception, so each
            // beginContentIndex is paired with exactly one endContentIndex.
            endContentIndex(nestedContentIndex)
        }
    }

}
