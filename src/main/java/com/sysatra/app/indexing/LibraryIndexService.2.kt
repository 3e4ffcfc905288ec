package com.sysatra.app.indexing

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

/**
 * As a singleton, one instance holds the write buffer and preview state for every caller, so these
 * fields are shared across all scans.
 */
@Singleton
class LibraryIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val encoder: CNCLIPImageEncoder,
    private val duplicateGrouper: LocalDuplicateGrouper,
    private val albumSyncScheduler: AlbumSyncScheduler,
    private val gpsExtractor: PhotoGpsExtractor,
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
        const val BATCH_SIZE = 50
        const val PER_PHOTO_PAUSE_POLL_MS = 120L
        /**
         * If each poll waits PER_PHOTO_PAUSE_POLL_MS, the cap amounts to 250 × 120 ms = 30,000 ms
         * of pausing.
         */
        const val INTERACTION_PAUSE_HARD_CAP_POLLS = 250
        private const val VIDEO_METADATA_CONCURRENCY = 2
        private const val GPS_SLOT_QUERY_CHUNK = 400
        const val MAX_SAVE_INTERVAL_MS = 35_000L
    }

    /**
     * Declared before batchFlushCoordinator, which receives this buffer while the instance is
     * being constructed. BATCH_SIZE and MAX_SAVE_INTERVAL_MS set its limits.
     */
    private val writeBuffer = IndexBatchWriteBuffer(BATCH_SIZE, MAX_SAVE_INTERVAL_MS)
    private var classificationPreviewAt = 0L
    private var searchPreviewAt = 0L
    /**
     * The 4 is only an initial capacity for Kotlin's ArrayDeque, which grows past it. Any cap on
     * preview size has to be enforced where items are added.
     */
    private val classificationPreview = ArrayDeque<TurboScanPreviewPhoto>(4)
    private val searchPreview = ArrayDeque<TurboScanPreviewPhoto>(4)

    // Flushed batches are geocoded, tagged with a geohash cluster and persisted before being handed back.
    private val batchFlushCoordinator =
        LibraryIndexBatchFlushCoordinator(
            buffer = writeBuffer,
            prepareAssets = { batch ->
                val enriched = geocodingEnricher.enrichBatch(batch).map { it.withGeohash7Cluster() }
                database.localAssetDao().upsertAll(enriched)
                enriched
            },
        )

}
