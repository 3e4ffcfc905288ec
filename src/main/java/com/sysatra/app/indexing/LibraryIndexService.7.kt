package com.sysatra.app.indexing

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import javax.inject.Singleton

@Singleton
class LibraryIndexService(
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val scanProgressStore: LibraryScanProgressStore,
    private val clusterCoordinator: LibraryIndexClusterCoordinator,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val jobReader: LibraryIndexJobReader,
    private val writeBuffer: IndexBatchWriteBuffer
) {
    /**
     * Indexes the requested media ids first, reporting progress as it goes,
     * and returns how many photos were processed.
     */
    suspend fun runPriorityIndex(
        mediaIds: List<Long>,
        onProgress: (suspend (processed: Int, total: Int) -> Unit)?
    ): Int {
        if (mediaIds.isEmpty()) return 0
        // Duplicate ids count once, and ids matching no loaded photo are dropped, so the total can
        // be smaller than mediaIds.size.
        val requested = mediaIds.distinct()
        val priorityPhotos = mediaStoreRepository.loadPhotos()
            .filter { it.id in requested.toSet() }
        if (priorityPhotos.isEmpty()) return 0

        // Reached only when there is at least one photo; the early returns above skip both this
        // and the progress batch.
        val contentDeferredByProcess = beginContentIndex()
        scanProgressStore.beginPriorityBatch(priorityPhotos.size)
        var processed = 0
        try {
            try {
                onProgress?.invoke(0, priorityPhotos.size)
                runPlaceMetadataPass(priorityPhotos)
                seedSemanticLiveProgress()
                // Chunks of 50 keep the cached-row lookup to one query per batch.
                priorityPhotos.chunked(50).forEach { batch ->
                    val ids = batch.map { photo -> photo.id }
                    val cachedByMediaId = database.localAssetDao()
                        .getByMediaIdsSafe(ids)
                        .associateBy { entity -> entity.mediaId }
                    batch.forEach { photo ->
                        val cached = cachedByMediaId[photo.id]
                        val entity = indexPhoto(photo, cached)
                        writeBuffer.append(entity)
                        val shouldFlushNow = writeBuffer.shouldFlush(isInteractionPaused())
                        if (shouldFlushNow) {
                            flushPendingWrites(processedEntities = null)
                        }
                        // Counted once the entity is buffered, not when it is flushed.
                        processed++
                        scanProgressStore.updatePriorityProcessed(processed)
                        onProgress?.invoke(processed, priorityPhotos.size)
                        // Heavy work means the cached row needed reclassification or CLIP work.
                        val didHeavyWork = ContentClassifierConfig.needsReclassification(cached) ||
                            needsClipWork(cached)
                        applyThermalCooldown(didHeavyWork = didHeavyWork)
                    }
                    awaitWhilePaused()
                    flushPendingWrites(processedEntities = null)
                }
                awaitWhilePaused()
                flushPendingWrites(processedEntities = null, force = true)
                seedSemanticLiveProgress()
                // Clustering starts only after a forced flush and a drained flush driver, so
                // pending writes are pushed out first.
                clusterFlushDriver.awaitDrained()
                val clusterSnapshot = clusterCoordinator.clusterIncrementalBatch(
                    priorityPhotos.map { photo -> photo.id }
                )
                clusterFlushDriver.emitPostprocess(clusterSnapshot)
                jobReader.refreshSnapshot()
                return processed
            } catch (yieldSignal: PriorityIndexYield) {
                // Persist what was already indexed before giving way.
                flushPendingWrites(processedEntities = null, force = true)
                // Rethrown after the flush so the caller still sees the yield; the finally block
                // then clears priority progress.
                throw yieldSignal
            }
        } finally {
            scanProgressStore.clearPriorityProgress()
            // Paired with beginContentIndex on every exit path, including a yield or a failure, so
            // the value it returned is always handed back.
            endContentIndex(contentDeferredByProcess)
        }
    }
}
