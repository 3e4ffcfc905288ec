package com.sysatra.app.indexing

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.withCaptureTimestampKey
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.timeline.FoldedPhotoHeuristic
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.PhotoGpsExtractor
import com.sysatra.feature.timeline.PrintEligibilityAnalyzer
import com.sysatra.feature.timeline.classifier.PhotoContentClassifier
import com.sysatra.feature.timeline.classifier.PhotoContentProfile
import com.sysatra.ml.mobileclip.CNCLIPImageEncoder
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
    private val encoder: CNCLIPImageEncoder,
    private val gpsExtractor: PhotoGpsExtractor,
    private val contentClassifier: PhotoContentClassifier,
    private val scanProgressStore: LibraryScanProgressStore,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val enhancementSlot: LibraryEnhancementSlot,
) {
    /**
     * The first matching branch wins. A current embedding therefore skips the thermal and slot
     * checks, and any of the three reasons leaves CLIP work undone.
     */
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
        // A cached entry is reused only when it matches what the rebuild below writes: kind Video,
        // classifier version 6 or more, and revision "mlkit-v2". If the two drift apart, every
        // pass rebuilds every video.
        val videoMlkitCurrent =
            cached?.indexedAt != null &&
                cached?.contentKindRaw == PhotoContentKind.Video.raw &&
                (cached?.contentClassifierVersion ?: 0) >= 6 &&
                cached?.classifyRevision == "mlkit-v2"
        // The video file is read for GPS only when the cache lacks either coordinate. Otherwise
        // gps stays null and the cached pair is kept.
        val gps =
            if (cached?.latitude == null || cached.longitude == null) {
                gpsExtractor.extractVideo(Uri.parse(photo.uri))
            } else {
                null
            }
        return if (videoMlkitCurrent) {
            // videoMlkitCurrent is only true when cached is non-null.
            requireNotNull(cached).copy(
                localAssetId = photo.uri,
                dateTakenMillis = photo.dateTakenMillis,
                latitude = gps?.latitude ?: cached.latitude,
                longitude = gps?.longitude ?: cached.longitude,
                width = photo.width.takeIf { it > 0 } ?: cached.width,
                height = photo.height.takeIf { it > 0 } ?: cached.height,
                durationMs = photo.durationMs.takeIf { it > 0 } ?: cached.durationMs,
            ).withCaptureTimestampKey().withGeohash7Cluster()
        } else {
            // Rebuild path. Grouping, user overrides, sync and place fields are carried over from
            // the cache. With no cache, burstRepresentative defaults to true and faceCount to -1.
            LocalAssetEntity(
                id = photo.id,
                localAssetId = photo.uri,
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
                favorite = false,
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
                isBlurryCandidate = false,
                isDegraded = false,
                durationMs = photo.durationMs,
                placeMetadataFingerprint = cached?.placeMetadataFingerprint,
                placeMetadataConfirmedAt = cached?.placeMetadataConfirmedAt,
            ).withCaptureTimestampKey().withGeohash7Cluster()
        }
    }

    suspend fun runPlaceMetadataOnly() {
        // A hard stop is checked before the thermal state, and both return before MediaStore is
        // queried.
        if (scanProgressStore.isHardStopRequested()) {
            Log.i(TAG, "place metadata only skip: hard stop")
            return
        }
        if (thermalPolicy.shouldPausePlaceMetadata) {
            Log.i(TAG, "place metadata only skip: thermal critical")
            return
        }
        val photos = mediaStoreRepository.loadPhotos()
        // An empty library returns without logging a begin line.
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
        // Without a bitmap the entity keeps its previous isBlurryCandidate.
        if (bitmap == null) return entity
        val blurry =
            runCatching { PrintEligibilityAnalyzer.isBlurry(bitmap) }.getOrElse { false }
        return entity.copy(
            isBlurryCandidate = blurry,
        )
    }

    private fun recycleBitmap(bitmap: Bitmap?) {
        // The isRecycled check lets this be called twice on the same bitmap.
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
            // Any classifier failure falls back to the cache or heuristics instead of failing the
            // asset. OCR runs only in Chinese OCR mode.
            runCatching {
                contentClassifier.classify(
                    bitmap = bitmap,
                    photo = photo,
                    relativePath = photo.relativePath,
                    runOcr = thermalPolicy.libraryOcrMode() == LibraryOcrMode.Chinese,
                )
            }.getOrElse { fallbackProfile(photo, cached) }
        }

    private fun fallbackProfile(photo: MediaPhotoItem, cached: LocalAssetEntity?): PhotoContentProfile {
        // Cached values win over heuristics. A folded photo with no cached documentScore gets 0.9,
        // and confidence is 0.6 when folded, 0.45 otherwise.
        val fold = cached?.shouldFold ?: FoldedPhotoHeuristic.inferShouldFold(photo)
        val kind = cached?.contentKindRaw?.let(PhotoContentKind::fromRaw)
            ?: FoldedPhotoHeuristic.inferContentKind(photo)
        return PhotoContentProfile(
            kind = kind,
            memoryScore = cached?.memoryScore ?: 0.0,
            documentScore = cached?.documentScore ?: if (fold) 0.9 else 0.0,
            shouldFold = fold,
            confidence = if (fold) 0.6 else 0.45,
            reasons = listOf("classifier.fallback"),
        )
    }

    companion object {
        private const val TAG = "LibraryIndexService"
    }
}
