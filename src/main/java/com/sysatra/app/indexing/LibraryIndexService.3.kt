package com.sysatra.app.indexing

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val scanProgressStore: LibraryScanProgressStore,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val jobReader: LibraryIndexJobReader,
    private val writeBuffer: IndexBatchWriteBuffer,
) {

    /** Entry point: full index vs incremental is decided inside based on checkpoint map. */
    suspend fun runInitialIndex(onBatchProgress: suspend (processed: Int, total: Int) -> Unit) {
        // The lock is taken before the try, so every exit, including the empty-library return,
        // releases it in the finally block.
        val ownedIndexLock = beginContentIndex()
        try {
            val photos = mediaStoreRepository.loadPhotos()
            val libraryPhotoCount = photos.size
            // An empty library skips indexing entirely. Progress is set idle and the job snapshot
            // refreshed so observers don't keep a stale scan.
            if (libraryPhotoCount == 0) {
                scanProgressStore.markIdle()
                jobReader.refreshSnapshot()
                return
            }
            val dao = database.localAssetDao()

            val checkpoints = dao.getAllIndexCheckpoints()
            val indexedAtByMediaId = checkpoints.associate { it.mediaId to it.indexedAt }
            // Only photos still in the library count, so checkpoints left by deleted photos never
            // make a partial run look complete.
            val resumedCount = photos.count { indexedAtByMediaId[it.id] != null }

            if (resumedCount == 0) {
                onBatchProgress(0, libraryPhotoCount)
            }

            runPlaceMetadataPass(photos)
            seedSemanticLiveProgress()

            // When every photo is checkpointed, nothing is re-indexed. Only the organizing pass
            // runs, then progress is reported as full.
            if (resumedCount >= libraryPhotoCount) {
                runOrganizingPostprocess(libraryPhotoCount, showProgress = true)
                onBatchProgress(libraryPhotoCount, libraryPhotoCount)
            } else if (resumedCount > 0) {
                Log.i(
                    "LibraryIndexService",
                    "initial → incremental checkpoint=$resumedCount/$libraryPhotoCount",
                )
                runIncrementalIndex(onBatchProgress)
            } else {
                val prevProgress = scanProgressStore.progress.value
                // A stored total smaller than the library restarts the count. For example, stored
                // 80/90 with 100 photos gives 0, while stored 80/100 with 100 photos keeps 80.
                val baseline = if (prevProgress.totalCount < libraryPhotoCount) 0 else prevProgress.processedCount
                scanProgressStore.markStarted(libraryPhotoCount, baseline)
                onBatchProgress(baseline, libraryPhotoCount)

                val entitiesToFlush = ArrayList<LocalAssetEntity>(libraryPhotoCount)
                var processed = 0
                // Existing rows are looked up once per 50-photo chunk rather than once per photo.
                photos.chunked(50).forEach { chunk ->
                    val existingByMediaId = database.localAssetDao()
                        .getByMediaIdsSafe(chunk.map { it.id })
                        .associateBy { it.mediaId }
                    chunk.forEach { media ->
                        val existing = existingByMediaId[media.id]
                        val entity = indexPhoto(media, existing)
                        writeBuffer.append(entity)
                        if (writeBuffer.shouldFlush(isInteractionPaused())) {
                            flushPendingWrites(entitiesToFlush)
                        }
                        processed += 1
                        scanProgressStore.updateProcessed(processed, libraryPhotoCount, null)
                        onBatchProgress(processed, libraryPhotoCount)
                        applyThermalCooldown(ContentClassifierConfig.needsReclassification(existing))
                    }
                    awaitWhilePaused()
                    flushPendingWrites(entitiesToFlush)
                }
                awaitWhilePaused()
                // The forced flush writes whatever the buffer still holds. Clusters are then
                // drained before post-processing reads them.
                flushPendingWrites(entitiesToFlush, force = true)
                clusterFlushDriver.awaitDrained()
                runOrganizingPostprocess(libraryPhotoCount, showProgress = true)
            }
        } finally {
            endContentIndex(ownedIndexLock)
        }
    }

}
