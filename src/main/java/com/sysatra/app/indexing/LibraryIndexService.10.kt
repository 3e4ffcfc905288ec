package com.sysatra.app.indexing

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.MediaStoreThumbnailLoader
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.common.TurboScanPreviewPhoto
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.classifier.ClassificationBitmapLoader
import com.sysatra.ml.mobileclip.CNCLIPImageEncoder
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn

/**
 * Library indexing service: tracks turbo scan previews, loads bitmaps for the
 * CLIP encoder, and checks whether clip, fingerprint and classifier backfills
 * or the organizing capsule still apply.
 */
@Singleton
class LibraryIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val encoder: CNCLIPImageEncoder,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val enhancementSlot: LibraryEnhancementSlot,
) {
    private val classificationPreview = ArrayDeque<TurboScanPreviewPhoto>()
    private val searchPreview = ArrayDeque<TurboScanPreviewPhoto>()
    private var classificationPreviewAt = 0L
    private var searchPreviewAt = 0L

    private fun noteClassificationPreview(photo: MediaPhotoItem, entity: LocalAssetEntity) {
        // Videos and scans outside turbo mode never reach the preview.
        if (photo.isVideo) return
        if (!scanProgressStore.progress.value.isTurboActive) return
        // Newest first. With the cap of 4, the fifth photo pushes out the oldest.
        classificationPreview.addFirst(
            TurboScanPreviewPhoto(
                mediaId = entity.mediaId,
                uri = entity.uri,
                label = TurboScanPreviewLabel.Classification,
                contentKindRaw = entity.contentKindRaw,
            ),
        )
        while (classificationPreview.size > TURBO_PREVIEW_HISTORY) {
            classificationPreview.removeLast()
        }
        // Throttle how often the preview row is pushed to the progress store.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Pushes within 900 ms of the last one are dropped. The deque still holds the newest
        // photos, but the store only sees them on a later call past the interval.
        if (elapsedRealtime - classificationPreviewAt >= TURBO_PREVIEW_INTERVAL_MS) {
            classificationPreviewAt = elapsedRealtime
            // toList() hands the store a snapshot, so later deque changes don't reach the pushed
            // row.
            scanProgressStore.noteTurboPreview(TurboProgressRowKind.Classification, classificationPreview.toList())
        }
    }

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

    /**
     * The MediaStore thumbnail is tried first, then a direct RGB_565 decode at the same 512 size.
     * Null means both failed.
     */
    private fun loadClipBitmap(photoUri: Uri): Bitmap? =
        MediaStoreThumbnailLoader.load(context, photoUri.toString(), CLIP_INPUT_SIZE)
            ?: ClassificationBitmapLoader.decodeUri(
                context.contentResolver,
                photoUri,
                CLIP_INPUT_SIZE,
                Bitmap.Config.RGB_565,
            )

    suspend fun shouldPresentOrganizingCapsule(): Boolean {
        val progress = scanProgressStore.progress.value
        val content = placeCoverageStore.snapshot.value.report.content
        // A missing report counts as incomplete. Only a report with zero pending counts as
        // complete.
        val placeCoverageComplete = content != null && content.pending == 0
        val hardStopRequested = scanProgressStore.isHardStopRequested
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

    /**
     * Rows count as stale against classifier version 6 of "mlkit-v2". At most limit ids come back,
     * 300 by default.
     */
    suspend fun mediaIdsNeedingClassifierUpgrade(limit: Int = CLASSIFIER_UPGRADE_BATCH): List<Long> =
        database.localAssetDao().getStaleClassifierMediaIds(
            limit = limit,
            targetVersion = 6,
            model = "mlkit-v2",
        )

    suspend fun shouldParkSearchForPeople(): Boolean {
        // Pending classifier upgrades always keep search from being parked, whatever the
        // enhancement slot would decide.
        if (mediaIdsNeedingClassifierUpgrade().isNotEmpty()) return false
        return enhancementSlot.parks(LibraryAnalysisGoal.Photos)
    }

    suspend fun clipBackfillPendingCount(): Int =
        database.localAssetDao().countIndexedWithStaleClipEmbedding()

    suspend fun seedSemanticLiveProgress() {
        if (!permitsClipBackfillContinuation()) return
        val dao = database.localAssetDao()
        val total = dao.countSemanticEligibleAssets()
        // With no eligible assets, nothing is seeded, so the store never gets a zero total.
        if (total <= 0) return
        // Clamped so the seeded progress never shows more done than total. For example, done 120
        // with total 100 is seeded as 100/100.
        val done = dao
            .countIndexedWithCurrentClipEmbedding()
            .coerceIn(0, total)
        scanProgressStore.seedSemanticLive(done = done, total = total)
    }

    fun permitsClipBackfillContinuation(): Boolean =
        analysisPreferences.photoAnalysisEnabled

    suspend fun hasPhotosMissingBasicIndex(): Boolean {
        val photos = mediaStoreRepository.loadPhotos()
        // An empty library returns false without reading index checkpoints.
        if (photos.isEmpty()) return false
        val indexedAtByMediaId = database.localAssetDao().getAllIndexCheckpoints()
            .associate { it.mediaId to it.indexedAt }
        return LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(photos, indexedAtByMediaId).isNotEmpty()
    }

    suspend fun mediaIdsNeedingFingerprintBackfill(): List<Long> {
        val missingFingerprint = database.localAssetDao().getIndexedMediaIdsMissingFingerprint()
        // While clip backfill is deferred, only ids missing a fingerprint are returned. Otherwise
        // stale-clip ids are added, and distinct() keeps an id that is in both lists only once.
        if (shouldDeferClipBackfill()) return missingFingerprint
        val staleClip = database.localAssetDao().getIndexedMediaIdsWithStaleClipEmbedding()
        return (missingFingerprint + staleClip).distinct()
    }

    private companion object {
        const val CLIP_INPUT_SIZE = 512
        const val TURBO_PREVIEW_HISTORY = 4
        const val TURBO_PREVIEW_INTERVAL_MS = 900L
        const val CLASSIFIER_UPGRADE_BATCH = 300
    }
}
