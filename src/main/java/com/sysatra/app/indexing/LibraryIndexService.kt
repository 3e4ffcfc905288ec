/*
 * Builds and maintains the local asset index of the device media library. Each photo or video from
 * MediaStoreRepository becomes a LocalAssetEntity with capture date, GPS, fingerprint, CLIP
 * embedding, content profile and blur flag, and cached row fields are reused when no new work is
 * needed. The initial, incremental and priority runs share one loop shape: fetch cached rows per
 * 50-item chunk, index each item, append it to the shared write buffer, flush when asked, report
 * progress and cool down on heat. Flushed batches are geocoded and upserted by the flush
 * coordinator, and their ids go to the cluster flush driver; cluster work and completion marks
 * follow. A GPS place metadata pass runs before content work and is serialized through
 * IndexRunGate, which also holds per-media claims and the process-wide content index flag.
 */
package com.sysatra.app.indexing

import androidx.work.Data
import androidx.work.workDataOf
import android.content.Context
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.TurboScanPreviewPhoto
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.timeline.LocalAssetGeocodingEnricher
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.PhotoGpsExtractor
import com.sysatra.feature.timeline.classifier.PhotoContentClassifier
import com.sysatra.ml.mobileclip.CNCLIPImageEncoder
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import android.util.Log
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.upsertKeepingPlaceNames
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import com.sysatra.core.common.ModelPackFiles
import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.TimelineAttentionGate
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import android.graphics.Bitmap
import android.net.Uri
import com.sysatra.core.database.withCaptureTimestampKey
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.MotionPhotoHints
import com.sysatra.feature.mosaic.services.MosaicColorFeatureExtractor
import com.sysatra.feature.timeline.GpsCoordinates
import com.sysatra.feature.timeline.classifier.PhotoContentProfile
import com.sysatra.feature.timeline.classifier.applyContentProfile
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import com.sysatra.ml.mobileclip.ImageFingerprint
import android.os.SystemClock
import com.sysatra.feature.common.MediaStoreThumbnailLoader
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.timeline.classifier.ClassificationBitmapLoader
import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn
import com.sysatra.feature.timeline.FoldedPhotoHeuristic
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.PrintEligibilityAnalyzer
import com.sysatra.core.database.LocalAssetGpsSlot
import com.sysatra.feature.common.MediaStoreOriginalUri
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.feature.common.OriginalCaptureMetadata

/**
 * Packs scan counts into WorkManager Data under the keys scan_processed and scan_total. For
 * example, (120, 800) gives a Data holding those two ints.
 */
fun libraryScanProgressData(processed: Int, total: Int): Data = workDataOf(
    "scan_processed" to processed,
    "scan_total" to total,
)

/**
 * Singleton, so the write buffer, the turbo preview deques and their timestamps below exist once
 * per process and are shared by whichever index run is active.
 */
@Singleton
class LibraryIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val encoder: CNCLIPImageEncoder,
    private val duplicateGrouper: LocalDuplicateGrouper,
    private val albumSyncScheduler: AlbumSyncScheduler,
    internal val gpsExtractor: PhotoGpsExtractor,
    private val contentClassifier: PhotoContentClassifier,
    private val photoFaceIndexer: PhotoFaceIndexer,
    private val continuityPreparer: FaceContinuityPreparer,
    private val geocodingEnricher: LocalAssetGeocodingEnricher,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val indexStateStore: LibraryIndexStateStore,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val clusterCoordinator: LibraryIndexClusterCoordinator,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val jobReader: LibraryIndexJobReader,
    private val batchEventBus: LibraryIndexBatchEventBus,
    private val enhancementSlot: LibraryEnhancementSlot,
) {
    companion object {
        private const val TAG = "LibraryIndexService"
        /**
         * Chunk size for cached-row lookups and for place metadata batches. It is also passed to
         * IndexBatchWriteBuffer together with MAX_SAVE_INTERVAL_MS.
         */
        const val BATCH_SIZE = 50
        /**
         * Poll interval of awaitWhilePaused. Combined with INTERACTION_PAUSE_HARD_CAP_POLLS, a
         * pause caused by heat or scrolling ends after at most 250 × 120 ms = 30 s.
         */
        const val PER_PHOTO_PAUSE_POLL_MS = 120L
        const val INTERACTION_PAUSE_HARD_CAP_POLLS = 250
        /**
         * Maximum number of videos whose GPS is read at the same time in the place metadata pass.
         */
        private const val VIDEO_METADATA_CONCURRENCY = 2
        /**
         * Number of media ids per getGpsSlots query. For example, 1,000 photos take three queries
         * of 400, 400 and 200 ids.
         */
        private const val GPS_SLOT_QUERY_CHUNK = 400
        /**
         * Second setting handed to IndexBatchWriteBuffer, in milliseconds (35 s).
         */
        const val MAX_SAVE_INTERVAL_MS = 35_000L

        /**
         * Edge size in pixels requested for the bitmap that feeds the encoder, the classifier,
         * color features and the blur check.
         */
        const val CLIP_INPUT_SIZE = 512
        /**
         * Number of tiles kept in each turbo preview history; older tiles are dropped from the
         * end.
         */
        const val TURBO_PREVIEW_HISTORY = 4
        /**
         * Minimum gap, on the elapsed realtime clock, between two pushes of the same preview row
         * kind.
         */
        const val TURBO_PREVIEW_INTERVAL_MS = 900L
        /**
         * Default limit of the stale classifier id query. shouldPresentOrganizingCapsule and
         * shouldParkSearchForPeople only test the result for emptiness.
         */
        const val CLASSIFIER_UPGRADE_BATCH = 300
    }

    // Holds entities between flushes. All three run loops append to it, and batchFlushCoordinator
    // drains it.
    private val writeBuffer = IndexBatchWriteBuffer(BATCH_SIZE, MAX_SAVE_INTERVAL_MS)
    // Elapsed realtime of the last classification and search preview pushes. A start value of 0
    // lets the first tile publish immediately.
    private var classificationPreviewAt = 0L
    private var searchPreviewAt = 0L
    // Newest-first tile histories, each trimmed to TURBO_PREVIEW_HISTORY entries after every
    // insert.
    private val classificationPreview = ArrayDeque<TurboScanPreviewPhoto>(4)
    private val searchPreview = ArrayDeque<TurboScanPreviewPhoto>(4)

    // Flushed batches are geocoded, tagged with a geohash cluster and persisted before being handed back.
    private val batchFlushCoordinator =
        LibraryIndexBatchFlushCoordinator(
            buffer = writeBuffer,
            upsertBatch = { batch ->
                database.upsertKeepingPlaceNames(geocodingEnricher.enrichBatch(batch).map { it.withGeohash7Cluster() })
            },
        )

    /** Entry point: full index vs incremental is decided inside based on checkpoint map. */
    suspend fun runInitialIndex(onBatchProgress: suspend (processed: Int, total: Int) -> Unit) {
        // beginContentIndex returns true when a run was already active. The finally block passes
        // that value back, so only the outermost run clears the flag and enqueues the face
        // backlog.
        val ownedIndexLock = beginContentIndex()
        try {
            val photos = mediaStoreRepository.loadPhotos()
            val libraryPhotoCount = photos.size
            // An empty library ends as idle with a refreshed job snapshot. The finally block still
            // runs endContentIndex.
            if (libraryPhotoCount == 0) {
                scanProgressStore.markIdle()
                jobReader.refreshSnapshot()
                return
            }
            val dao = database.localAssetDao()

            val checkpoints = dao.getAllIndexCheckpoints()
            val indexedAtByMediaId = checkpoints.associate { it.mediaId to it.indexedAt }
            // A photo counts as resumed only when its checkpoint has a non-null indexedAt; a row
            // with a null indexedAt reads the same as having no row.
            val resumedCount = photos.count { indexedAtByMediaId[it.id] != null }

            // A fresh start reports 0 of N before the metadata pass, so progress appears at once.
            if (resumedCount == 0) {
                onBatchProgress(0, libraryPhotoCount)
            }

            // GPS place metadata runs before any content indexing. indexPhoto also waits on
            // IndexRunGate.placeMetadataActive in case another pass is running.
            runPlaceMetadataPass(photos)
            seedSemanticLiveProgress()

            // There are three cases. If every photo was resumed, only postprocessing runs. If some
            // were resumed, the work goes to the incremental run. If none were, the full pass
            // below runs. Example: with 800 photos, 800 resumed reports 800/800 after
            // postprocessing, and 300 resumed hands off to the incremental run.
            if (resumedCount >= libraryPhotoCount) {
                runOrganizingPostprocess(libraryPhotoCount, showProgress = true)
                onBatchProgress(libraryPhotoCount, libraryPhotoCount)
            } else if (resumedCount > 0) {
                Log.i(
                    "LibraryIndexService",
                    "initial → incremental checkpoint=$resumedCount/$libraryPhotoCount",
                )
                // The nested call sees the content flag already set, so its own endContentIndex
                // does nothing and this run's finally block does the cleanup.
                runIncrementalIndex(onBatchProgress)
            } else {
                val prevProgress = scanProgressStore.progress.value
                // Earlier progress is kept as the baseline only when the stored total is at least
                // the current library size. Example: a stored 400/1000 with 1000 photos starts at
                // 400, while a stored total of 900 resets to 0.
                val baseline = if (prevProgress.totalCount < libraryPhotoCount) 0 else prevProgress.processedCount
                scanProgressStore.markStarted(libraryPhotoCount, baseline)
                onBatchProgress(baseline, libraryPhotoCount)

                // Receives every entity flushed during this run, through flushPendingWrites.
                val entitiesToFlush = ArrayList<LocalAssetEntity>(libraryPhotoCount)
                var processed = 0
                // One cached-row lookup per 50-photo chunk instead of one per photo.
                photos.chunked(BATCH_SIZE).forEach { chunk ->
                    val existingByMediaId = database.localAssetDao()
                        .getByMediaIdsSafe(chunk.map { it.id })
                        .associateBy { it.mediaId }
                    chunk.forEach { media ->
                        val existing = existingByMediaId[media.id]
                        val entity = indexPhoto(media, existing)
                        writeBuffer.append(entity)
                        // The buffer decides, given the current scroll-interaction state, whether
                        // to flush in the middle of a chunk.
                        if (writeBuffer.shouldFlush(isInteractionPaused())) {
                            flushPendingWrites(entitiesToFlush)
                        }
                        processed += 1
                        scanProgressStore.updateProcessed(processed, libraryPhotoCount, null)
                        onBatchProgress(processed, libraryPhotoCount)
                        // The cooldown applies only after photos whose cached row needed
                        // reclassification; photos that are already classified continue without
                        // delay.
                        applyThermalCooldown(ContentClassifierConfig.needsReclassification(existing))
                    }
                    // At the end of each chunk, the run waits out any pause and then offers a
                    // non-forced flush.
                    awaitWhilePaused()
                    flushPendingWrites(entitiesToFlush)
                }
                awaitWhilePaused()
                // The forced flush writes whatever is left in the buffer. awaitDrained then waits
                // until the cluster driver has handled the saved batch ids, before postprocessing
                // reads the clusters.
                flushPendingWrites(entitiesToFlush, force = true)
                clusterFlushDriver.awaitDrained()
                runOrganizingPostprocess(libraryPhotoCount, showProgress = true)
            }
        } finally {
            endContentIndex(ownedIndexLock)
        }
    }

    // Post-processing after a library scan: reconciles face counts and clusters, flushes the
    // results and records the completed state.
    suspend fun runOrganizingPostprocess(
        libraryPhotoCount: Int,
        showProgress: Boolean,
    ) {
        // A count of zero or less skips clustering entirely; it only resets progress and refreshes
        // the job snapshot.
        if (libraryPhotoCount <= 0) {
            if (showProgress) {
                scanProgressStore.markIdle()
            }
            jobReader.refreshSnapshot()
            return
        }
        if (showProgress) {
            // Progress is set to the full count and then to the finalizing phase, so the progress
            // display shows N/N while clusters reconcile.
            scanProgressStore.markStarted(
                totalCount = libraryPhotoCount,
                processedCount = libraryPhotoCount,
            )
            scanProgressStore.markFinalizing(totalCount = libraryPhotoCount)
        }
        // Face counts are reconciled first. The full cluster reconcile result is then emitted to
        // the flush driver and awaited before albums sync and completion is recorded.
        photoFaceIndexer.reconcileClusterFaceCounts()
        val reconciledClusters = clusterCoordinator.clusterFullReconcile()
        // Duplicate cluster revision 2 is recorded after each full reconcile, the same as in
        // runIncrementalIndex.
        indexStateStore.markPhashDupClusterRevision(2)
        clusterFlushDriver.emitPostprocess(reconciledClusters)
        awaitClusterFlushDrained()
        albumSyncScheduler.scheduleFlushAllCoalesced()
        indexStateStore.markCompleted(mediaCount = libraryPhotoCount)
        // Silent runs (showProgress false) end as idle instead of complete.
        if (showProgress) {
            scanProgressStore.markComplete()
        } else {
            scanProgressStore.markIdle()
        }
        jobReader.refreshSnapshot()
    }

    // Incremental indexing run: loads photos, diffs them against the stored checkpoints,
    // indexes the pending ones in chunks and then finishes the clustering and completion steps.
    suspend fun runIncrementalIndex(
        onBatchProgress: suspend (processed: Int, total: Int) -> Unit,
    ) {
        // This call is nested when made from runInitialIndex; in that case the outer run keeps
        // ownership of the content flag and its cleanup.
        val nestedContentIndex = beginContentIndex()
        try {
            val photos = mediaStoreRepository.loadPhotos()
            runPlaceMetadataPass(photos)
            seedSemanticLiveProgress()
            val checkpoints = database.localAssetDao().getAllIndexCheckpoints()
            val indexedAtByMediaId = checkpoints.associate { it.mediaId to it.indexedAt }
            // LibraryIndexNeedsDetector picks the photos that still need indexing, using the
            // indexedAt checkpoint map.
            val unindexed = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedAtByMediaId)
            // When nothing is pending, a non-empty library still gets a quiet postprocess, so
            // clusters and completion state are refreshed without showing progress.
            if (unindexed.isEmpty()) {
                if (photos.isNotEmpty()) {
                    runOrganizingPostprocess(photos.size, false)
                } else {
                    scanProgressStore.markIdle()
                    jobReader.refreshSnapshot()
                }
                return
            }

            val total = photos.size
            // Progress starts at the count already indexed. Example: 1000 photos with 40 unindexed
            // start at 960/1000 and end at 1000/1000.
            val preindexed = total - unindexed.size
            scanProgressStore.markStarted(total, preindexed)
            onBatchProgress(preindexed, total)

            var processed = 0
            unindexed.chunked(BATCH_SIZE).forEach { chunk ->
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
                    applyThermalCooldown(
                        ContentClassifierConfig.needsReclassification(cachedByMediaId[photo.id]),
                    )
                }

                awaitWhilePaused()
                flushPendingWrites(null)
            }

            awaitWhilePaused()
            flushPendingWrites(null, true)
            clusterFlushDriver.awaitDrained()
            // The full cluster reconcile is skipped when the library has fewer than two items.
            // Face counts, album sync and completion still run; here the face reconcile comes
            // after the cluster step.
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
            endContentIndex(nestedContentIndex)
        }
    }

    /** Re-runs the organizing postprocess when scene grouping is on but no rows are burst-tagged yet. */
    suspend fun runSceneGroupingBackfillIfNeeded() {
        if (!SceneGroupingFeature.isEnabled()) return
        val indexed = database.localAssetDao().countIndexed()
        // Fewer than two indexed rows, or any burst-tagged row, means no backfill is needed.
        if (indexed < 2) return
        if (database.localAssetDao().countBurstTagged() > 0) return
        Log.i(TAG, "runSceneGroupingBackfillIfNeeded: indexed=$indexed")
        val libraryPhotoCount = mediaStoreRepository.loadPhotos().size
        // Runs silently with the current library size. A size of 0 only marks idle and refreshes
        // the snapshot.
        runOrganizingPostprocess(libraryPhotoCount, showProgress = false)
    }

    suspend fun awaitClusterFlushDrained() {
        clusterFlushDriver.awaitDrained()
    }

    /**
     * Enqueues cluster flush for indexed rows with a stale face index; when there are none and
     * continuity assignment isn't allowed, enqueues a single indexed row instead.
     */
    suspend fun enqueueStaleFaceBacklog() {
        // Both the people preference and the installed face model file are required; otherwise
        // nothing is enqueued.
        if (!analysisPreferences.peopleEnabled ||
            !ModelPackFiles.isInstalled(context.filesDir, "sface0204/sface0204.tflite")
        ) {
            Log.d(TAG, "skip face backlog: people off or sface not installed")
            return
        }
        val version = 7
        // Stale rows are queried with version 7 and a second argument of 6, passed to the DAO as
        // given.
        val staleIds = database.localAssetDao().getIndexedMediaIdsWithStaleFaceIndex(
            version,
            6,
        )
        if (staleIds.isNotEmpty()) {
            Log.i(
                TAG,
                "enqueue face backlog pending=${staleIds.size} version=$version gate=contentBatch " +
                    "placeNotRequired",
            )
            clusterFlushDriver.enqueueFaceBacklog(staleIds)
            return
        }
        // If continuity assignment is not allowed and anyIndexedMediaId returns null because
        // nothing is indexed, nothing is enqueued.
        if (continuityPreparer.assignmentAllowed()) return
        database.localAssetDao().anyIndexedMediaId()?.let { mid ->
            clusterFlushDriver.enqueueFaceBacklog(listOf(mid))
        }
    }

    /**
     * Indexes the requested media ids first, reporting progress as it goes,
     * and returns how many photos were processed.
     */
    suspend fun runPriorityIndex(
        mediaIds: List<Long>,
        onProgress: (suspend (processed: Int, total: Int) -> Unit)?
    ): Int {
        if (mediaIds.isEmpty()) return 0
        // Duplicate ids in the request collapse, and ids that MediaStore no longer lists drop out.
        // An empty result returns 0 before any flag or progress change.
        val requested = mediaIds.distinct()
        val priorityPhotos = mediaStoreRepository.loadPhotos()
            .filter { it.id in requested.toSet() }
        if (priorityPhotos.isEmpty()) return 0

        // This comes after the early returns, so those paths need no cleanup. The outer finally
        // clears priority progress and ends the content index.
        val contentDeferredByProcess = beginContentIndex()
        scanProgressStore.beginPriorityBatch(priorityPhotos.size)
        var processed = 0
        try {
            // The inner try only handles the yield signal. The outer finally runs on success, on a
            // yield and on any other failure.
            try {
                onProgress?.invoke(0, priorityPhotos.size)
                runPlaceMetadataPass(priorityPhotos)
                seedSemanticLiveProgress()
                priorityPhotos.chunked(BATCH_SIZE).forEach { batch ->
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
                        processed++
                        scanProgressStore.updatePriorityProcessed(processed)
                        onProgress?.invoke(processed, priorityPhotos.size)
                        // Heavy work means the cached row needed reclassification or CLIP work.
                        val didHeavyWork = ContentClassifierConfig.needsReclassification(cached) ||
                            needsClipWork(cached)
                        // Unlike the initial and incremental loops, pending CLIP work here also
                        // counts as heavy work that triggers the cooldown.
                        applyThermalCooldown(didHeavyWork = didHeavyWork)
                    }
                    awaitWhilePaused()
                    flushPendingWrites(processedEntities = null)
                }
                awaitWhilePaused()
                flushPendingWrites(processedEntities = null, force = true)
                seedSemanticLiveProgress()
                clusterFlushDriver.awaitDrained()
                // Only the priority ids get incremental clustering, and only after the driver has
                // drained the saved batches.
                val clusterSnapshot = clusterCoordinator.clusterIncrementalBatch(
                    priorityPhotos.map { photo -> photo.id }
                )
                clusterFlushDriver.emitPostprocess(clusterSnapshot)
                jobReader.refreshSnapshot()
                // The count includes every photo passed through indexPhoto, whether or not its row
                // changed.
                return processed
            } catch (yieldSignal: PriorityIndexYield) {
                // Persist what was already indexed before giving way.
                flushPendingWrites(processedEntities = null, force = true)
                // Rethrown after the flush, so the caller still receives the yield.
                throw yieldSignal
            }
        } finally {
            scanProgressStore.clearPriorityProgress()
            endContentIndex(contentDeferredByProcess)
        }
    }

    // Returns true when a content index run was already active (nested call).
    private fun beginContentIndex(): Boolean {
        // Example: the initial run sees false, sets the flag and returns false, so it owns the
        // flag. The incremental call inside it sees true and returns true, so it is nested.
        val nested = IndexRunGate.contentIndexActive
        if (!nested) IndexRunGate.contentIndexActive = true
        return nested
    }

    private suspend fun endContentIndex(nested: Boolean) {
        // Only the owning run clears the flag and then enqueues stale face work, so the face
        // backlog runs once, after the outermost run.
        if (nested) return
        IndexRunGate.contentIndexActive = false
        enqueueStaleFaceBacklog()
    }

    private suspend fun flushPendingWrites(
        processedEntities: MutableList<LocalAssetEntity>?,
        force: Boolean = false
    ) {
        // Returns the entities the coordinator wrote, or an empty list when it chose not to flush.
        // Only ids that were written reach the cluster driver.
        val pendingWrites = batchFlushCoordinator.flushIfNeeded(
            interactionPaused = isInteractionPaused(),
            force = force
        )
        if (pendingWrites.isEmpty()) return
        // Only runInitialIndex passes a list to collect into; the other runs pass null.
        processedEntities?.addAll(pendingWrites)
        clusterFlushDriver.enqueueBatchSaved(pendingWrites.map { it.mediaId })
    }

    private fun isInteractionPaused(): Boolean {
        return timelineScrollInteractionActive()
    }

    private fun timelineScrollInteractionActive(): Boolean {
        // Scrolling counts as an interaction only while the organizing view does not cover the
        // timeline.
        return GridScrollPerformanceGate.isScrollInteractionActive() &&
            !TimelineAttentionGate.isCoveredByOrganizing
    }

    // An explicit pause request waits without limit; other pause reasons wait at most 250 rounds.
    private suspend fun awaitWhilePaused() {
        var waits = 0
        // The conditions are rechecked every 120 ms. When only heat or scrolling holds the loop,
        // it stops after 250 polls, about 30 s, and indexing resumes even if the device is still
        // hot or the user is still scrolling.
        while ((scanProgressStore.isPauseRequested() ||
                thermalPolicy.shouldPauseIndexing ||
                timelineScrollInteractionActive()) &&
            currentCoroutineContext().isActive &&
            (scanProgressStore.isPauseRequested() || waits < INTERACTION_PAUSE_HARD_CAP_POLLS)
        ) {
            delay(PER_PHOTO_PAUSE_POLL_MS)
            waits += 1
        }
    }

    // Waits until this caller may start a place metadata pass and returns the generation token
    // from IndexRunGate.
    private suspend fun awaitPlaceMetadataTurn(): Long? {
        var waits = 0
        while (currentCoroutineContext().isActive) {
            // Polls every 120 ms with no cap. waits only makes the log line appear once, and null
            // is returned only when the coroutine is no longer active.
            val token = IndexRunGate.tryBeginPlaceMetadataPass()
            if (token != null) return token
            if (waits == 0) {
                Log.i("LibraryIndexService", "place metadata pass waits: already active")
                waits = 1
            }
            delay(120L)
        }
        return null
    }

    private suspend fun awaitWhileMetadataGated() {
        var waits = 0
        // Unlike awaitWhilePaused, even a hard stop holds the pass for at most 250 polls of 120
        // ms, about 30 s, after which the pass continues.
        while (currentCoroutineContext().isActive &&
            (scanProgressStore.isHardStopRequested() || thermalPolicy.shouldPausePlaceMetadata) &&
            waits < 250
        ) {
            delay(120L)
            waits += 1
        }
    }

    private suspend fun applyThermalCooldown(didHeavyWork: Boolean = true) {
        if (!didHeavyWork) return
        // Turbo shortens the delay. At critical heat the policy returns 0 and leaves the pausing
        // to awaitWhilePaused.
        val turbo = scanProgressStore.progress.value.isTurboActive
        val cooldownMs = thermalPolicy.perPhotoCooldownMs(turbo)
        if (cooldownMs > 0L) {
            delay(cooldownMs)
        }
    }

    private suspend fun indexPhoto(photo: MediaPhotoItem, cached: LocalAssetEntity?): LocalAssetEntity {
        // Waits out user, heat and scroll pauses, then any running place metadata pass, before
        // claiming the media id.
        awaitWhilePaused()
        // This wait has no cap; only cancellation or the end of the metadata pass releases it.
        while (IndexRunGate.placeMetadataActive && currentCoroutineContext().isActive) {
            delay(120L)
        }
        var claimWaits = 0
        // The claim keeps place metadata confirmation from writing the same id at the same time.
        // After 250 failed tries, about 30 s, indexing proceeds without the claim.
        var claimed = IndexRunGate.tryClaimMediaId(photo.id)
        while (
            !claimed &&
            currentCoroutineContext().isActive &&
            claimWaits < 250
        ) {
            delay(120L)
            claimWaits += 1
            claimed = IndexRunGate.tryClaimMediaId(photo.id)
        }
        try {
            val entity = indexPhotoCore(photo, cached)
            // A row counts as fingerprinted when it has both an indexedAt and a non-blank pHash.
            // The content gate combines this with the reclassify need to decide on a
            // classification tile.
            val hadClassificationPreview = cached?.indexedAt != null && !cached.pHash.isNullOrBlank()
            if (
                LibraryIndexContentGate.showsClassificationPreview(
                    isFingerprinted = hadClassificationPreview,
                    needsReclassify = ContentClassifierConfig.needsReclassification(cached)
                )
            ) {
                noteClassificationPreview(photo, entity)
            }
            // A second pause check after the heavy work, so a pause requested during one photo
            // takes hold before the next photo starts.
            awaitWhilePaused()
            return entity
        } finally {
            // Only a successful claim is released, so a run that proceeded without the claim never
            // frees another holder's claim.
            if (claimed) IndexRunGate.releaseMediaId(photo.id)
        }
    }

    // Builds the index entry for one photo, reusing cached fields when no content work is needed.
    private suspend fun indexPhotoCore(photo: MediaPhotoItem, cached: LocalAssetEntity?): LocalAssetEntity {
        // Videos take a separate, metadata-only path with no bitmap work.
        if (photo.isVideo) return indexVideoAsset(photo, cached)
        val uri = Uri.parse(photo.uri)
        val capture = resolveCapture(uri, photo, cached)
        // GPS from the capture is used only when it reports hasGps; otherwise the cached
        // coordinates fill in further down.
        val gps = if (capture.hasGps) {
            GpsCoordinates(capture.latitude!!, capture.longitude!!)
        } else {
            null
        }
        // The resolved date falls back to the MediaStore date taken when the resolver yields 0 or
        // less.
        val indexDateTaken = CaptureDateResolver
            .resolveMillis(
                mediaStoreDateTakenMillis = photo.dateTakenMillis,
                mediaStoreDateAddedSeconds = photo.dateAddedEpochSeconds,
                exifDateTakenMillis = capture.dateTakenMillis
            )
            .takeIf { it > 0L }
            ?: photo.dateTakenMillis

        // hasPHash marks a prior full index: a non-blank pHash together with an indexedAt
        // timestamp.
        val hasPHash = cached != null && !cached.pHash.isNullOrBlank() && cached.indexedAt != null
        val hasClip = ClipEmbeddingBlob.isCurrent(cached?.clipEmbedding)
        // Backfill the CLIP embedding only when the device is not throttled and the slot is not parked.
        val runClipBackfill = hasPHash && !hasClip &&
            !thermalPolicy.shouldSkipIndexEmbedding(encoder.isLoaded) &&
            !enhancementSlot.parks(LibraryAnalysisGoal.Photos)
        val classifyMissing = ContentClassifierConfig.needsReclassification(cached)
        // Classification runs for first-time rows and for rows with a stale classifier. With a
        // cached fingerprint and a current classifier, only a CLIP backfill can still require
        // content work.
        val runClassification = !hasPHash || classifyMissing
        val skipFullIndexWork = !LibraryIndexContentGate.needsContentWork(
            hasPHash,
            classifyMissing,
            runClipBackfill
        )

        // Fast path: no bitmap is loaded. Only the uri, date, coordinates and live-photo flag are
        // refreshed on the cached row.
        if (skipFullIndexWork) {
            return cached!!.copy(
                uri = photo.uri,
                dateTakenMillis = indexDateTaken,
                latitude = gps?.latitude ?: cached.latitude,
                longitude = gps?.longitude ?: cached.longitude,
                isLivePhoto = photo.isLivePhoto || cached.isLivePhoto || MotionPhotoHints
                    .fromUriOrDisplayName(photo.uri) || MotionPhotoHints.fromDisplayName(
                    photo.displayName
                )
            ).withCaptureTimestampKey()
        }

        // The live-photo flag is true when MediaStore, the cached row or either name hint says so;
        // otherwise a content probe may run further down.
        val metadataLivePhoto = photo.isLivePhoto || cached?.isLivePhoto == true ||
            MotionPhotoHints.fromUriOrDisplayName(photo.uri) ||
            MotionPhotoHints.fromDisplayName(photo.displayName)
        // A bitmap is needed for a new fingerprint, a reclassification or a CLIP backfill; if none
        // applies, the bitmap stays null.
        val needsClipBitmap = !hasPHash || classifyMissing || runClipBackfill
        var bitmap: Bitmap? = null
        try {
            bitmap = if (needsClipBitmap) loadClipBitmap(uri) else null
            var clipEmbedding: ByteArray? = null
            var fingerprint: ImageFingerprint? = null
            // Fingerprinting runs only for rows without a prior fingerprint. A failed encode is
            // logged and leaves fingerprint null, so the new row falls back to the cached pHash.
            if (!hasPHash && bitmap != null) {
                fingerprint = runCatching {
                    encoder.encode(
                        bitmap,
                        cached?.duplicateGroupId,
                        false
                    )
                }.onFailure { error ->
                    Log.w("LibraryIndexService", "fingerprint encode failed mediaId=${photo.id}", error)
                }.getOrNull()
            }

            if (runClipBackfill && bitmap != null) {
                // A failed embedding becomes an empty array before conversion to the stored blob.
                // Live progress and the search tile advance only for a non-null blob, and only
                // while photo analysis is enabled.
                val embedding = runCatching { encoder.clipEmbedding(bitmap) }
                    .onFailure { error ->
                        Log.w("LibraryIndexService", "clip backfill failed mediaId=${photo.id}", error)
                    }
                    .getOrDefault(FloatArray(0))
                clipEmbedding = encoder.embeddingToBytes(embedding)
                if (clipEmbedding != null && permitsClipBackfillContinuation()) {
                    scanProgressStore.advanceSemanticLive()
                    noteSearchPreview(photo)
                }
            }
            // Without a new blob, the cached one is kept only if it is still current.
            clipEmbedding = clipEmbedding ?: cached?.clipEmbedding?.takeIf { ClipEmbeddingBlob.isCurrent(it) }

            // Color features come from the bitmap when one is loaded and extraction succeeds;
            // otherwise the cached blob is used.
            val colorFeatureBlob = if (bitmap != null) {
                MosaicColorFeatureExtractor.fromBitmap(bitmap)?.encodeBlob()
            } else {
                null
            } ?: cached?.colorFeatureBlob

            // Rows with a stale classifier run the classifier; other rows rebuild a profile from
            // cached fields or heuristics.
            val profile = if (classifyMissing) {
                classifyContent(photo, bitmap, cached)
            } else {
                fallbackProfile(photo, cached)
            }
            // The URI probe runs only when classification runs and no metadata hint already marks
            // a live photo; in the remaining case the flag is false.
            val resolvedLivePhoto = if (metadataLivePhoto) {
                true
            } else if (runClassification) {
                MotionPhotoUriProbe.probe(context.contentResolver, uri)
            } else {
                false
            }
            // Fingerprinted rows are copied with refreshed fields and keep their indexedAt, and an
            // existing cached color blob wins over a new one. New rows get a fresh indexedAt and
            // carry over user overrides, grouping and place fields from any cached row.
            val withFingerprint = if (hasPHash) {
                requireNotNull(cached).copy(
                    uri = photo.uri,
                    dateTakenMillis = indexDateTaken,
                    clipEmbedding = clipEmbedding ?: cached.clipEmbedding,
                    latitude = gps?.latitude ?: cached.latitude,
                    longitude = gps?.longitude ?: cached.longitude,
                    width = if (photo.width > 0) photo.width else cached.width,
                    height = if (photo.height > 0) photo.height else cached.height,
                    isLivePhoto = resolvedLivePhoto,
                    colorFeatureBlob = cached.colorFeatureBlob ?: colorFeatureBlob
                )
            } else {
                // For rows without cached values, faceCount defaults to -1, faceIndexVersion to 0
                // and burstRepresentative to true.
                LocalAssetEntity(
                    mediaId = photo.id,
                    uri = photo.uri,
                    dateTakenMillis = indexDateTaken,
                    pHash = fingerprint?.pHash ?: cached?.pHash,
                    clipEmbedding = clipEmbedding,
                    duplicateGroupId = cached?.duplicateGroupId,
                    burstGroupId = cached?.burstGroupId,
                    burstRepresentative = cached?.burstRepresentative ?: true,
                    userBurstDetached = cached?.userBurstDetached ?: false,
                    userBurstRepresentativeOverride = cached?.userBurstRepresentativeOverride ?: false,
                    duplicateRepresentative = cached?.duplicateRepresentative ?: false,
                    latitude = gps?.latitude ?: cached?.latitude,
                    longitude = gps?.longitude ?: cached?.longitude,
                    indexedAt = System.currentTimeMillis(),
                    width = if (photo.width > 0) photo.width else cached?.width ?: 0,
                    height = if (photo.height > 0) photo.height else cached?.height ?: 0,
                    serverFingerprintId = cached?.serverFingerprintId,
                    serverSyncedAt = cached?.serverSyncedAt,
                    shouldFold = cached?.shouldFold ?: false,
                    contentKindRaw = cached?.contentKindRaw,
                    userContentKindLocked = cached?.userContentKindLocked ?: false,
                    userMarkedAsPhoto = cached?.userMarkedAsPhoto ?: false,
                    userOverrideRaw = cached?.userOverrideRaw,
                    placeName = cached?.placeName,
                    placeClusterDisplayName = cached?.placeClusterDisplayName,
                    faceCount = cached?.faceCount ?: -1,
                    faceIndexVersion = cached?.faceIndexVersion ?: 0,
                    isLivePhoto = resolvedLivePhoto,
                    colorFeatureBlob = colorFeatureBlob,
                    placeMetadataFingerprint = cached?.placeMetadataFingerprint,
                    placeMetadataConfirmedAt = cached?.placeMetadataConfirmedAt
                )
            }
            // The profile is applied last, so its fields override the copied ones. Blur detection
            // then runs only when a bitmap was loaded.
            val withProfile = withFingerprint.applyContentProfile(profile)
            return if (bitmap != null) {
                applyPrintEligibility(withProfile, bitmap).withCaptureTimestampKey()
            } else {
                withProfile.withCaptureTimestampKey()
            }
        } finally {
            // The bitmap is recycled on every path, including failures, once the entity no longer
            // needs it.
            recycleBitmap(bitmap)
        }
    }

    /*
     * Library indexing service: tracks turbo scan previews, loads bitmaps for the
     * CLIP encoder, and checks whether clip, fingerprint and classifier backfills
     * or the organizing capsule still apply.
     */
    private fun noteClassificationPreview(photo: MediaPhotoItem, entity: LocalAssetEntity) {
        if (photo.isVideo) return
        // Tiles are collected only while Turbo mode is active.
        if (!scanProgressStore.progress.value.isTurboActive) return
        classificationPreview.addFirst(
            TurboScanPreviewPhoto(
                mediaId = entity.mediaId,
                uri = entity.uri,
                label = TurboScanPreviewLabel.Classification,
                detail = entity.contentKindRaw,
            ),
        )
        while (classificationPreview.size > TURBO_PREVIEW_HISTORY) {
            classificationPreview.removeLast()
        }
        // Throttle how often the preview row is pushed to the progress store.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Tiles are recorded every time, but the store hears at most one push per 900 ms. Example:
        // after a push at 1000 ms, a tile at 1500 ms is only recorded, and the next tile at 1950
        // ms pushes the whole history.
        if (elapsedRealtime - classificationPreviewAt >= TURBO_PREVIEW_INTERVAL_MS) {
            classificationPreviewAt = elapsedRealtime
            scanProgressStore.noteTurboPreview(TurboProgressRowKind.Classification, classificationPreview.toList())
        }
    }

    // Same throttled tile history as the classification preview, but fed from CLIP backfill and
    // without a detail label.
    private fun noteSearchPreview(photo: MediaPhotoItem) {
        if (photo.isVideo) return
        if (!scanProgressStore.progress.value.isTurboActive) return
        searchPreview.addFirst(
            TurboScanPreviewPhoto(
                mediaId = photo.id,
                uri = photo.uri,
                label = TurboScanPreviewLabel.Search,
            ),
        )
        while (searchPreview.size > TURBO_PREVIEW_HISTORY) {
            searchPreview.removeLast()
        }
        // Throttle how often the preview row is pushed to the progress store.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (elapsedRealtime - searchPreviewAt >= TURBO_PREVIEW_INTERVAL_MS) {
            searchPreviewAt = elapsedRealtime
            scanProgressStore.noteTurboPreview(TurboProgressRowKind.SearchIndex, searchPreview.toList())
        }
    }

    // Tries the MediaStore thumbnail first, then decodes the uri at 512 px in RGB_565. A decode
    // failure yields null, and the caller then skips fingerprint, CLIP, color and blur work for
    // that photo.
    private fun loadClipBitmap(photoUri: Uri): Bitmap? =
        MediaStoreThumbnailLoader.load(context, photoUri.toString(), CLIP_INPUT_SIZE)
            ?: runCatching {
                ClassificationBitmapLoader.decodeUri(
                    context.contentResolver,
                    photoUri,
                    CLIP_INPUT_SIZE,
                    Bitmap.Config.RGB_565,
                )
            }.getOrNull()

    suspend fun shouldPresentOrganizingCapsule(): Boolean {
        val progress = scanProgressStore.progress.value
        val content = placeCoverageStore.snapshot.value.report.content
        // Place coverage counts as complete only when a content report exists and nothing in it is
        // pending.
        val placeCoverageComplete = content != null && content.pending == 0
        val hardStopRequested = scanProgressStore.isHardStopRequested()
        return LibraryIndexForegroundProgress.shouldKeepContinuedCapsule(
            hardStopRequested,
            progress.isRunning,
            progress.isFinalizing,
            progress.isPaused,
            progress.processedCount,
            progress.totalCount,
            mediaIdsNeedingClassifierUpgrade().isNotEmpty(),
            placeCoverageComplete,
        )
    }

    fun shouldDeferClipBackfill(): Boolean =
        thermalPolicy.shouldSkipIndexEmbedding(encoder.isLoaded)

    // Queries with target version 6 and model mlkit-v2, the same values that indexVideoAsset
    // writes and checks for videos.
    suspend fun mediaIdsNeedingClassifierUpgrade(limit: Int = CLASSIFIER_UPGRADE_BATCH): List<Long> =
        database.localAssetDao().getStaleClassifierMediaIds(
            limit = limit,
            targetVersion = 6,
            model = "mlkit-v2",
        )

    suspend fun shouldParkSearchForPeople(): Boolean {
        // Pending classifier upgrades keep search from being parked for people; otherwise the
        // enhancement slot decides.
        if (mediaIdsNeedingClassifierUpgrade().isNotEmpty()) return false
        return enhancementSlot.parks(LibraryAnalysisGoal.Photos)
    }

    suspend fun clipBackfillPendingCount(): Int =
        database.localAssetDao().countIndexedWithStaleClipEmbedding()

    // Seeds live semantic progress from database counts and clamps done into 0..total. Example: a
    // total of 500 with 520 current embeddings seeds 500/500. Nothing is seeded when photo
    // analysis is off or no asset is eligible.
    suspend fun seedSemanticLiveProgress() {
        if (!permitsClipBackfillContinuation()) return
        val dao = database.localAssetDao()
        val total = dao.countSemanticEligibleAssets()
        if (total <= 0) return
        val done = dao
            .countIndexedWithCurrentClipEmbedding()
            .coerceIn(0, total)
        scanProgressStore.seedSemanticLive(processed = done, total = total)
    }

    fun permitsClipBackfillContinuation(): Boolean =
        analysisPreferences.photoAnalysisEnabled

    // The same pending test that runIncrementalIndex uses, without indexing anything.
    suspend fun hasPhotosMissingBasicIndex(): Boolean {
        val photos = mediaStoreRepository.loadPhotos()
        if (photos.isEmpty()) return false
        val indexedAtByMediaId = database.localAssetDao().getAllIndexCheckpoints()
            .associate { it.mediaId to it.indexedAt }
        return LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedAtByMediaId).isNotEmpty()
    }

    suspend fun mediaIdsNeedingFingerprintBackfill(): List<Long> {
        val missingFingerprint = database.localAssetDao().getIndexedMediaIdsMissingFingerprint()
        // Missing fingerprints always count. Stale CLIP ids are added only when embedding is not
        // deferred, and duplicates are removed.
        if (shouldDeferClipBackfill()) return missingFingerprint
        val staleClip = database.localAssetDao().getIndexedMediaIdsWithStaleClipEmbedding()
        return (missingFingerprint + staleClip).distinct()
    }

    // True only when the cached embedding is not current and neither heat, power-save mode nor the
    // enhancement slot would stop a backfill. A null cached row therefore needs CLIP work unless
    // it is blocked.
    private suspend fun needsClipWork(cached: LocalAssetEntity?): Boolean =
        when {
            ClipEmbeddingBlob.isCurrent(cached?.clipEmbedding) -> false
            thermalPolicy.shouldSkipIndexEmbedding(encoder.isLoaded) -> false
            enhancementSlot.parks(LibraryAnalysisGoal.Photos) -> false
            else -> true
        }

    private fun indexVideoAsset(
        photo: MediaPhotoItem,
        cached: LocalAssetEntity?,
    ): LocalAssetEntity {
        // A video row is current when it is indexed, typed Video, at classifier version 6 or
        // higher and on revision mlkit-v2.
        val videoMlkitCurrent =
            cached?.indexedAt != null &&
                cached?.contentKindRaw == PhotoContentKind.Video.raw &&
                (cached?.contentClassifierVersion ?: 0) >= 6 &&
                cached?.classifyRevision == "mlkit-v2"
        // GPS is read from the video only when a cached coordinate is missing. If the read finds
        // nothing, the cached values are kept.
        val gps =
            if (cached?.latitude == null || cached.longitude == null) {
                gpsExtractor.extractVideo(Uri.parse(photo.uri))
            } else {
                null
            }
        // Current rows keep every field except uri, date, coordinates, size and duration, and they
        // take new size and duration values only when these are positive.
        return if (videoMlkitCurrent) {
            requireNotNull(cached).copy(
                uri = photo.uri,
                dateTakenMillis = photo.dateTakenMillis,
                latitude = gps?.latitude ?: cached.latitude,
                longitude = gps?.longitude ?: cached.longitude,
                width = photo.width.takeIf { it > 0 } ?: cached.width,
                height = photo.height.takeIf { it > 0 } ?: cached.height,
                durationMs = photo.durationMs.takeIf { it > 0 } ?: cached.durationMs,
            ).withCaptureTimestampKey().withGeohash7Cluster()
        } else {
            // Otherwise a fresh Video row is built at classifier version 6, mlkit-v2, with
            // isBlurry false, so the next run takes the current branch. User overrides, grouping
            // and place fields carry over.
            LocalAssetEntity(
                mediaId = photo.id,
                uri = photo.uri,
                dateTakenMillis = photo.dateTakenMillis,
                pHash = cached?.pHash,
                clipEmbedding = cached?.clipEmbedding,
                duplicateGroupId = cached?.duplicateGroupId,
                burstGroupId = cached?.burstGroupId,
                burstRepresentative = cached?.burstRepresentative ?: true,
                userBurstDetached = cached?.userBurstDetached ?: false,
                userBurstRepresentativeOverride = cached?.userBurstRepresentativeOverride ?: false,
                duplicateRepresentative = cached?.duplicateRepresentative ?: false,
                latitude = gps?.latitude ?: cached?.latitude,
                longitude = gps?.longitude ?: cached?.longitude,
                indexedAt = System.currentTimeMillis(),
                width = photo.width.takeIf { it > 0 } ?: cached?.width ?: 0,
                height = photo.height.takeIf { it > 0 } ?: cached?.height ?: 0,
                serverFingerprintId = cached?.serverFingerprintId,
                serverSyncedAt = cached?.serverSyncedAt,
                isFavorite = false,
                contentKindRaw = PhotoContentKind.Video.raw,
                userContentKindLocked = cached?.userContentKindLocked ?: false,
                userMarkedAsPhoto = cached?.userMarkedAsPhoto ?: false,
                userOverrideRaw = cached?.userOverrideRaw,
                contentClassifierVersion = 6,
                classifyRevision = "mlkit-v2",
                placeName = cached?.placeName,
                placeClusterDisplayName = cached?.placeClusterDisplayName,
                faceCount = cached?.faceCount ?: -1,
                faceIndexVersion = cached?.faceIndexVersion ?: 0,
                isBlurry = false,
                durationMs = photo.durationMs,
                placeMetadataFingerprint = cached?.placeMetadataFingerprint,
                placeMetadataConfirmedAt = cached?.placeMetadataConfirmedAt,
            ).withCaptureTimestampKey().withGeohash7Cluster()
        }
    }

    // Standalone entry to the GPS pass. A hard stop or critical heat skips the pass outright
    // instead of waiting, and an empty library does nothing.
    suspend fun runPlaceMetadataOnly() {
        if (scanProgressStore.isHardStopRequested()) {
            Log.i(TAG, "place metadata only skip: hard stop")
            return
        }
        if (thermalPolicy.shouldPausePlaceMetadata) {
            Log.i(TAG, "place metadata only skip: thermal critical")
            return
        }
        val photos = mediaStoreRepository.loadPhotos()
        if (photos.isEmpty()) {
            return
        }
        Log.i(TAG, "place metadata only begin total=${photos.size}")
        runPlaceMetadataPass(photos)
    }

    private suspend fun applyPrintEligibility(
        entity: LocalAssetEntity,
        bitmap: Bitmap?,
    ): LocalAssetEntity {
        // Without a bitmap the entity keeps its previous isBlurry.
        if (bitmap == null) return entity
        // A failing analyzer counts as not blurry.
        val blurry =
            runCatching { PrintEligibilityAnalyzer.isBlurry(bitmap) }.getOrElse { false }
        return entity.copy(
            isBlurry = blurry,
        )
    }

    private fun recycleBitmap(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    private suspend fun classifyContent(
        photo: MediaPhotoItem,
        bitmap: Bitmap?,
        cached: LocalAssetEntity?,
    ): PhotoContentProfile =
        if (bitmap == null) {
            fallbackProfile(photo, cached)
        } else {
            // Chinese OCR is preferred when the thermal policy's OCR mode is Chinese. A classifier
            // exception falls back to the cached or heuristic profile, just as a null bitmap does.
            runCatching {
                contentClassifier.classify(
                    bitmap = bitmap,
                    item = photo,
                    relativePath = photo.relativePath,
                    preferChineseOcr = thermalPolicy.libraryOcrMode() == LibraryOcrMode.Chinese,
                )
            }.getOrElse { fallbackProfile(photo, cached) }
        }

    private fun fallbackProfile(photo: MediaPhotoItem, cached: LocalAssetEntity?): PhotoContentProfile {
        // Cached fold and kind values win over the heuristics. With fold true, the document score
        // defaults to 0.9 and the confidence is 0.6; otherwise they are 0.0 and 0.45. Example:
        // with no cache and a heuristic fold, the result is documentScore 0.9 and foldConfidence
        // 0.6.
        val fold = cached?.shouldFold ?: FoldedPhotoHeuristic.inferShouldFold(photo)
        val kind = cached?.contentKindRaw?.let(PhotoContentKind::fromRaw)
            ?: FoldedPhotoHeuristic.inferContentKind(photo)
        return PhotoContentProfile(
            contentKind = kind,
            memoryScore = cached?.memoryScore ?: 0.0,
            documentScore = cached?.documentScore ?: if (fold) 0.9 else 0.0,
            shouldFold = fold,
            foldConfidence = if (fold) 0.6 else 0.45,
            foldReasons = listOf("classifier.fallback"),
        )
    }

    // Confirms GPS metadata for every library item, stills first and videos after,
    // writing results in batches and reporting progress to the coverage store.
    private suspend fun runPlaceMetadataPass(photos: List<MediaPhotoItem>) {
        if (photos.isEmpty()) return
        // Waits for the gate's place metadata token; null means the coroutine stopped being active
        // while waiting, and the pass is skipped.
        val metadataRunId = awaitPlaceMetadataTurn() ?: return
        val totalStart = System.currentTimeMillis()
        try {
        val slots = HashMap<Long, LocalAssetGpsSlot>(photos.size)
        // Slots for the distinct ids are read in 400-id chunks into one map that the loops below
        // read.
        photos.map { it.id }.distinct().chunked(GPS_SLOT_QUERY_CHUNK).forEach { chunk ->
            database.localAssetDao().getGpsSlots(chunk).forEach { slot ->
                slots[slot.mediaId] = slot
            }
        }
        val metadataConfirmed = slots.values.count { it.placeMetadataConfirmedAt != null }
        // If as many slots carry a confirmation time as there are photos, the whole pass is
        // skipped. The finally block still ends the gate token.
        if (metadataConfirmed >= photos.size) {
            Log.i("LibraryIndexService", "place metadata pass already confirmed photos=${photos.size}")
            return
        }
        placeCoverageStore.markMetadataStarted(photos.size)
        // Map from MediaStore id to the original file, used to read GPS for stills from the file
        // header.
        val filesById = MediaStoreOriginalUri.imageFilesById(context.contentResolver)
        val stills = photos.filter { !it.isVideo }
        val videos = photos.filter { it.isVideo }
        var processed = 0
        var missingGps = 0
        var flushed = 0
        // Pending (photo, latitude, longitude) updates, written and cleared by flushBatch.
        val batch = ArrayList<Triple<MediaPhotoItem, Double?, Double?>>(BATCH_SIZE)

        fun logMetadataProgress(message: String) {
            Log.i(
                "LibraryIndexService",
                "place metadata pass $message processed=$processed/${photos.size} noGps=$missingGps " +
                    "elapsedMs=${System.currentTimeMillis() - totalStart}",
            )
        }

        // Queues one confirmed item; known coordinates are kept when nothing new was read.
        suspend fun confirmOne(photo: MediaPhotoItem, coordinates: GpsCoordinates?) {
            val slot = slots[photo.id]
            val latitude = coordinates?.latitude ?: slot?.latitude
            val longitude = coordinates?.longitude ?: slot?.longitude
            batch.add(Triple(photo, latitude, longitude))
            // processed and missingGps also grow on the skip paths below, so the totals cover
            // every item in the library.
            processed++
            if (!WishlistGpsStub.alreadyHasGps(latitude, longitude)) missingGps++
        }

        suspend fun flushBatch() {
            // The batch is copied and cleared before writing, with one updatePlaceMetadata per
            // item and a fingerprint of the final coordinates. Progress is reported even when the
            // batch was empty.
            if (batch.isNotEmpty()) {
                val pending = batch.toList()
                batch.clear()
                for ((photo, latitude, longitude) in pending) {
                    database.localAssetDao().updatePlaceMetadata(
                        mediaId = photo.id,
                        fingerprint = WishlistGpsStub.fingerprintFor(photo, latitude, longitude),
                        latitude = latitude,
                        longitude = longitude,
                    )
                }
                flushed += pending.size
            }
            placeCoverageStore.updateMetadataProgress(processed, photos.size, missingGps)
            logMetadataProgress("flushed=$flushed")
        }

        Log.i("LibraryIndexService", "place metadata pass begin total=${photos.size} stills=${stills.size} videos=${videos.size}")

        for ((index, photo) in stills.withIndex()) {
            val slot = slots[photo.id]
            val fingerprint = WishlistGpsStub.fingerprintFor(photo, slot?.latitude, slot?.longitude)
            // When needsConfirm says no, the item only adds to the counters and nothing is
            // written.
            if (WishlistGpsStub.needsConfirm(slot, fingerprint)) {
                // shouldReadGps decides from the cached coordinates whether to read the file. When
                // it does not, confirmOne keeps the slot's coordinates.
                val coordinates = if (WishlistGpsStub.shouldReadGps(false, slot?.latitude, slot?.longitude)) {
                    // Prefer the original file on disk; fall back to the content uri.
                    val file = filesById[photo.id]
                    if (file != null) {
                        gpsExtractor.extractHeaderGps(file)
                    } else {
                        gpsExtractor.extractLibraryGps(Uri.parse(photo.uri), false)
                    }
                } else {
                    null
                }
                confirmOne(photo, coordinates)
            } else {
                processed++
                if (!WishlistGpsStub.alreadyHasGps(slot?.latitude, slot?.longitude)) {
                    missingGps++
                }
            }
            // Flush and gate check every 50 stills and after the last one. Example: 120 stills
            // flush after 50, 100 and 120.
            if ((index + 1) % BATCH_SIZE == 0 || index == stills.lastIndex) {
                flushBatch()
                awaitWhileMetadataGated()
            }
        }
        if (videos.isNotEmpty()) {
            // Within each 50-video chunk, at most two videos are read at a time. The mutex guards
            // the batch and the counters shared by those coroutines.
            val videoGate = Semaphore(VIDEO_METADATA_CONCURRENCY)
            val videoLock = Mutex()
            videos.chunked(BATCH_SIZE).forEach { chunk ->
                coroutineScope {
                    for (video in chunk) {
                        launch {
                            videoGate.withPermit {
                                val slot = slots[video.id]
                                val fingerprint = WishlistGpsStub.fingerprintFor(video, slot?.latitude, slot?.longitude)
                                if (WishlistGpsStub.needsConfirm(slot, fingerprint)) {
                                    val coordinates = if (WishlistGpsStub.shouldReadGps(true, slot?.latitude, slot?.longitude)) {
                                        gpsExtractor.extractLibraryGps(Uri.parse(video.uri), true)
                                    } else {
                                        null
                                    }
                                    videoLock.withLock { confirmOne(video, coordinates) }
                                } else {
                                    videoLock.withLock {
                                        processed++
                                        if (!WishlistGpsStub.alreadyHasGps(slot?.latitude, slot?.longitude)) {
                                            missingGps++
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                flushBatch()
                awaitWhileMetadataGated()
            }
        }
        // The batch is already empty at this point, so this call only republishes progress and
        // logs.
        flushBatch()
        // Progress and idle are reported only while this pass still holds the current generation,
        // so a newer pass's coverage is not overwritten. The token itself is ended in every case.
        if (IndexRunGate.isPlaceMetadataGenerationCurrent(metadataRunId)) {
            placeCoverageStore.updateMetadataProgress(processed, photos.size, missingGps)
            logMetadataProgress("finished videos=${videos.size}")
        }
        } finally {
            if (IndexRunGate.isPlaceMetadataGenerationCurrent(metadataRunId)) {
                placeCoverageStore.markMetadataIdle()
            }
            IndexRunGate.endPlaceMetadataPass(metadataRunId)
        }
    }

    // Pushes the locations tile row when Turbo is active and tiles exist, at most once per 900 ms
    // unless force is set. The LongRef lets callers share the last push time across calls.
    private fun publishGpsPreview(
        service: LibraryIndexService,
        recentGpsPreview: kotlin.collections.ArrayDeque<TurboScanPreviewPhoto>,
        lastGpsPreviewEmitMs: kotlin.jvm.internal.Ref.LongRef,
        force: Boolean,
    ) {
        if (!service.scanProgressStore.progress.value.isTurboActive || recentGpsPreview.isEmpty()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastGpsPreviewEmitMs.element < TURBO_PREVIEW_INTERVAL_MS) {
            return
        }
        lastGpsPreviewEmitMs.element = now
        service.scanProgressStore.noteTurboPreview(
            TurboProgressRowKind.Locations,
            recentGpsPreview.toList(),
        )
    }

    // ---------- Place metadata ----------

    private fun logMetadataProgress(
        startedAtMs: Long,
        confirmed: kotlin.jvm.internal.Ref.IntRef,
        photos: List<MediaPhotoItem>,
        noGps: kotlin.jvm.internal.Ref.IntRef,
        sourceFilter: String,
    ) {
        // Elapsed time is clamped to at least 1 ms, so the rate never divides by zero. Example:
        // 600 confirmed in 2000 ms logs 300.0/s.
        val elapsed = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(1L)
        val rate = (confirmed.element * 1000.0) / elapsed
        Log.i(
            "LibraryIndexService",
            "place metadata pass $sourceFilter confirmed=${confirmed.element}/${photos.size} " +
                "noGps=${noGps.element} elapsedMs=$elapsed rate=${"%.1f".format(rate)}/s",
        )
    }

    private suspend fun flushBatch(
        pendingGpsEvent: kotlin.collections.ArrayList<Long>,
        confirmed: kotlin.jvm.internal.Ref.IntRef,
        lastFlushConfirmed: kotlin.jvm.internal.Ref.IntRef,
        service: LibraryIndexService,
        photos: List<MediaPhotoItem>,
        noGps: kotlin.jvm.internal.Ref.IntRef,
        recentGpsPreview: ArrayDeque<TurboScanPreviewPhoto>,
        lastGpsPreviewEmitMs: kotlin.jvm.internal.Ref.LongRef,
        startedAtMs: Long,
    ) {
        // Does nothing when no ids are pending and the confirmed count still equals
        // lastFlushConfirmed.
        if (pendingGpsEvent.isNotEmpty() || confirmed.element != lastFlushConfirmed.element) {
            if (pendingGpsEvent.isNotEmpty()) {
                val updates = pendingGpsEvent.toList()
                pendingGpsEvent.clear()
                // Pending ids are emitted as one GpsPrefetched event, and the list is cleared
                // first so it can collect the next ones.
                service.batchEventBus.tryEmit(LibraryIndexBatchEvent.GpsPrefetched(mediaIds = updates))
            }
            service.placeCoverageStore.updateMetadataProgress(
                confirmed = confirmed.element,
                total = photos.size,
                noGps = noGps.element,
            )
            // The push is forced, so the latest tiles appear at each flush regardless of the 900
            // ms throttle.
            publishGpsPreview(service, recentGpsPreview, lastGpsPreviewEmitMs, force = true)
            // A progress line is logged only after at least 500 more confirmations since the last
            // one. Example: with the mark at 1000, a count of 1499 is skipped, while 1500 logs and
            // moves the mark.
            if (confirmed.element - lastFlushConfirmed.element >= 500) {
                lastFlushConfirmed.element = confirmed.element
                logMetadataProgress(
                    startedAtMs = startedAtMs,
                    confirmed = confirmed,
                    photos = photos,
                    noGps = noGps,
                    sourceFilter = "progress",
                )
            }
        }
    }

    // Confirms one item's place metadata for a pass generation. It writes the row and updates the
    // shared slot map, the counters, the event list and the preview.
    internal suspend fun confirmOne(
        indexGeneration: Long,
        currentExisting: HashMap<Long, LocalAssetGpsSlot>,
        confirmed: kotlin.jvm.internal.Ref.IntRef,
        noGps: kotlin.jvm.internal.Ref.IntRef,
        service: LibraryIndexService,
        pendingGpsEvent: kotlin.collections.ArrayList<Long>,
        recentGpsPreview: ArrayDeque<TurboScanPreviewPhoto>,
        lastGpsPreviewEmitMs: kotlin.jvm.internal.Ref.LongRef,
        photo: MediaPhotoItem,
        exifCoords: GpsCoordinates?,
    ) {
        // A stale generation, or an id currently held by content indexing, drops the item without
        // counting it.
        if (!IndexRunGate.isPlaceMetadataGenerationCurrent(indexGeneration)) {
            return
        }
        if (!IndexRunGate.tryClaimMediaId(photo.id)) {
            return
        }
        try {
            val slot = currentExisting[photo.id]
            // New coordinates win; otherwise the slot's coordinates are kept, and the fingerprint
            // covers the final pair.
            val latitude = exifCoords?.latitude ?: slot?.latitude
            val longitude = exifCoords?.longitude ?: slot?.longitude
            val fingerprint = WishlistGpsStub.fingerprintFor(
                photo = photo,
                latitude = latitude,
                longitude = longitude,
            )
            // Items that are already confirmed only bump the counters; they are not emitted or
            // previewed.
            if (!WishlistGpsStub.needsConfirm(slot = slot, fingerprint = fingerprint)) {
                confirmed.element++
                if (!WishlistGpsStub.alreadyHasGps(latitude, longitude)) {
                    noGps.element++
                }
                return
            }
            // For content-indexed rows, a changed positive width or height asks the DAO to clear
            // the content checkpoint. Example: a 4000×3000 slot with a 3000×4000 photo triggers
            // it, while a photo width of 0 never does.
            if (slot?.indexedAt != null) {
                val resizeDetected =
                    (photo.width > 0 && slot.width > 0 && photo.width != slot.width) ||
                        (photo.height > 0 && slot.height > 0 && photo.height != slot.height)
                if (resizeDetected) {
                    service.database.localAssetDao().clearContentCheckpointIfSizeChanged(
                        localAssetId = photo.id,
                        width = photo.width,
                        height = photo.height,
                    )
                }
            }
            val now = System.currentTimeMillis()
            // Missing rows are inserted as new place-only entities. Existing rows are confirmed in
            // place with source, size and date, plus kind and duration for videos.
            if (slot == null) {
                service.database.localAssetDao().insertAllIfAbsent(
                    listOf(
                        WishlistGpsStub.entity(
                            photo = photo,
                            latitude = latitude,
                            longitude = longitude,
                            fingerprint = fingerprint,
                            confirmedAt = now,
                        ),
                    ),
                )
            } else {
                service.database.localAssetDao().confirmPlaceMetadata(
                    localAssetId = photo.id,
                    sourceUri = photo.uri,
                    sourceFingerprint = fingerprint,
                    metadataIndexedAt = now,
                    latitude = latitude,
                    longitude = longitude,
                    capturedAtMs = WishlistGpsStub.takenAtMillis(photo),
                    width = photo.width,
                    height = photo.height,
                    contentKind = if (photo.isVideo) PhotoContentKind.Video.raw else null,
                    durationMs = if (photo.isVideo) photo.durationMs else 0L,
                )
            }
            // The slot map is updated so later lookups in this pass see the confirmed fingerprint
            // and time.
            val updated = com.sysatra.core.database.LocalAssetGpsSlot(
                mediaId = photo.id,
                latitude = latitude,
                longitude = longitude,
                placeMetadataFingerprint = fingerprint,
                placeMetadataConfirmedAt = now,
                width = photo.width.takeIf { it > 0 } ?: slot?.width ?: 0,
                height = photo.height.takeIf { it > 0 } ?: slot?.height ?: 0,
                indexedAt = slot?.indexedAt,
            )
            currentExisting[photo.id] = updated
            confirmed.element++
            val hasGps = WishlistGpsStub.alreadyHasGps(latitude, longitude)
            if (!hasGps) {
                noGps.element++
            }
            // Every newly confirmed id, with or without GPS, goes into the pending list that
            // flushBatch emits.
            pendingGpsEvent.add(photo.id)
            // Stream confirmed photos (not videos) into the turbo locations preview.
            if (!photo.isVideo &&
                service.scanProgressStore.progress.value.isTurboActive
            ) {
                val tile =
                    TurboScanPreviewPhoto(
                        mediaId = photo.id,
                        uri = photo.uri,
                        label =
                            if (hasGps) {
                                TurboScanPreviewLabel.HasGps
                            } else {
                                TurboScanPreviewLabel.NoGps
                            },
                    )
                recentGpsPreview.addFirst(tile)
                // Keeps the four newest tiles; the push that follows is not forced and so respects
                // the 900 ms throttle.
                while (recentGpsPreview.size > TURBO_PREVIEW_HISTORY) {
                    recentGpsPreview.removeLast()
                }
                publishGpsPreview(service, recentGpsPreview, lastGpsPreviewEmitMs, force = false)
            }
        } finally {
            IndexRunGate.releaseMediaId(photo.id)
        }
    }

    // Result of the concurrent read phase in placeMetadataChunk. Ready carries an item to confirm
    // together with any GPS read; SkippedAlreadyConfirmed only records whether the slot already
    // has coordinates.
    internal sealed interface PlaceMetadataOutcome {
        data class Ready(val photo: MediaPhotoItem, val gps: GpsCoordinates?) : PlaceMetadataOutcome
        data class SkippedAlreadyConfirmed(val hasGps: Boolean) : PlaceMetadataOutcome
    }

    // Trusts the cached asset only when it has a real capture date and GPS; otherwise reads the file and fills gaps from the cache.
    private fun resolveCapture(photoUri: Uri, photo: MediaPhotoItem, cached: LocalAssetEntity?): OriginalCaptureMetadata {
        // A MediaStore date that looks like an insert time forces a file read even when the cached
        // date and GPS are both present.
        val timestampLooksLikeInsert = CaptureDateResolver.isLikelyInsertTimestamp(photo.dateTakenMillis, photo.dateAddedEpochSeconds)
        val hasCachedDate = cached?.dateTakenMillis?.let { it > 0L } == true
        val hasCachedGps = cached?.latitude != null && cached.longitude != null
        val cachedMetadata = OriginalCaptureMetadata.fromLocalAsset(
            dateTakenMillis = cached?.dateTakenMillis,
            latitude = cached?.latitude,
            longitude = cached?.longitude,
        )
        if (hasCachedDate && !timestampLooksLikeInsert && hasCachedGps) return cachedMetadata
        return gpsExtractor.extractCapture(photoUri).merging(cachedMetadata)
    }
}
