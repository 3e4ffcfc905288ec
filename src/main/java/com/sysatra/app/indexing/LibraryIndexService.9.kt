package com.sysatra.app.indexing

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.withCaptureTimestampKey
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.MotionPhotoHints
import com.sysatra.feature.mosaic.services.MosaicColorFeatureExtractor
import com.sysatra.feature.timeline.GpsCoordinates
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import com.sysatra.feature.timeline.classifier.PhotoContentProfile
import com.sysatra.feature.timeline.classifier.applyContentProfile
import com.sysatra.ml.mobileclip.CNCLIPImageEncoder
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import com.sysatra.ml.mobileclip.ImageFingerprint
import javax.inject.Singleton

@Singleton
class LibraryIndexService @javax.inject.Inject constructor(
    private val context: Context,
    private val encoder: CNCLIPImageEncoder,
    private val scanProgressStore: LibraryScanProgressStore,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val enhancementSlot: LibraryEnhancementSlot
) {
    companion object

    // Builds the index entry for one photo, reusing cached fields when no content work is needed.
    private suspend fun indexPhotoCore(photo: MediaPhotoItem, cached: LocalAssetEntity?): LocalAssetEntity {
        if (photo.isVideo) return indexVideoAsset(photo, cached)
        val uri = Uri.parse(photo.uri)
        val capture = resolveCapture(uri, photo, cached)
        val gps = if (capture.hasGps) {
            // The non-null assertions assume hasGps is true only when both coordinates are
            // present; otherwise they throw.
            GpsCoordinates(capture.latitude!!, capture.longitude!!)
        } else {
            null
        }
        val indexDateTaken = CaptureDateResolver
            .resolveMillis(
                dateTakenMillis = photo.dateTakenMillis,
                dateAddedSeconds = photo.dateAddedEpochSeconds,
                exifDateTakenMillis = capture.dateTakenMillis
            )
            .takeIf { it > 0L }
            ?: photo.dateTakenMillis

        // An entry counts as fingerprinted only if it has a non-blank pHash and an indexedAt
        // stamp, so a row with a hash but no indexedAt is rebuilt as a new entry.
        val hasPHash = cached != null && !cached.pHash.isNullOrBlank() && cached.indexedAt != null
        val hasClip = ClipEmbeddingBlob.isCurrent(cached?.clipEmbedding)
        // Backfill the CLIP embedding only when the device is not throttled and the slot is not parked.
        val runClipBackfill = hasPHash && !hasClip &&
            !thermalPolicy.shouldSkipIndexEmbedding(encoder.isLoaded()) &&
            !enhancementSlot.parks(LibraryAnalysisGoal.Photos)
        val classifyMissing = ContentClassifierConfig.needsReclassification(cached)
        val runClassification = !hasPHash || classifyMissing
        val skipFullIndexWork = !LibraryIndexContentGate.needsContentWork(
            hasPHash,
            classifyMissing,
            runClipBackfill
        )

        if (skipFullIndexWork) {
            // Fast path: refresh only the URI, date, GPS and live flag. Missing GPS keeps the
            // cached coordinates, and the live flag is OR-ed with the cached value, so it can turn
            // on here but never off.
            return cached!!.copy(
                uri = photo.uri,
                fileModifiedMillis = indexDateTaken,
                latitude = gps?.latitude ?: cached.latitude,
                longitude = gps?.longitude ?: cached.longitude,
                isLivePhoto = photo.isLivePhoto || cached.isLivePhoto || MotionPhotoHints
                    .fromUriOrDisplayName(photo.uri) || MotionPhotoHints.fromDisplayName(
                    photo.displayName
                )
            ).withCaptureTimestampKey()
        }

        val metadataLivePhoto = photo.isLivePhoto || cached?.isLivePhoto == true ||
            MotionPhotoHints.fromUriOrDisplayName(photo.uri) ||
            MotionPhotoHints.fromDisplayName(photo.displayName)
        // The bitmap is decoded only when at least one content step needs pixels, so a CLIP
        // backfill alone still pays for a full decode.
        val needsClipBitmap = !hasPHash || classifyMissing || runClipBackfill
        var bitmap: Bitmap? = null
        try {
            bitmap = if (needsClipBitmap) loadClipBitmap(uri) else null
            var clipEmbedding: ByteArray? = null
            var fingerprint: ImageFingerprint? = null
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
                // A failed embedding becomes an empty array instead of an exception, so the rest
                // of the entry is still built.
                val embedding = runCatching { encoder.clipEmbedding(bitmap) }
                    .onFailure { error ->
                        Log.w("LibraryIndexService", "clip backfill failed mediaId=${photo.id}", error)
                    }
                    .getOrDefault(FloatArray(0))
                clipEmbedding = encoder.embeddingToBytes(embedding)
                // Progress and the search preview advance only when embedding bytes came back and
                // continuation is permitted.
                if (clipEmbedding != null && permitsClipBackfillContinuation()) {
                    scanProgressStore.advanceSemanticLive()
                    noteSearchPreview(photo)
                }
            }
            // A cached embedding is reused only if it is in the current format; stale blobs are
            // dropped.
            clipEmbedding = clipEmbedding ?: cached?.clipEmbedding?.takeIf { ClipEmbeddingBlob.isCurrent(it) }

            val colorFeatureBlob = if (bitmap != null) {
                MosaicColorFeatureExtractor.fromBitmap(bitmap)?.encodeBlob()
            } else {
                null
            } ?: cached?.colorFeatureBlob

            val profile = if (classifyMissing) {
                classifyContent(photo, bitmap, cached)
            } else {
                fallbackProfile(photo, cached)
            }
            // Metadata or cached hints decide first. The file is probed only on new or
            // reclassified entries, because that I/O is not worth repeating on an entry that is
            // already indexed.
            val resolvedLivePhoto = if (metadataLivePhoto) {
                true
            } else if (runClassification) {
                MotionPhotoUriProbe.probe(context.contentResolver, uri)
            } else {
                false
            }
            val withFingerprint = if (hasPHash) {
                // hasPHash implies cached is non-null. Dimensions are replaced only by positive
                // values, and a cached color blob wins over a fresh one.
                requireNotNull(cached).copy(
                    uri = photo.uri,
                    fileModifiedMillis = indexDateTaken,
                    clipEmbedding = clipEmbedding ?: cached.clipEmbedding,
                    latitude = gps?.latitude ?: cached.latitude,
                    longitude = gps?.longitude ?: cached.longitude,
                    width = if (photo.width > 0) photo.width else cached.width,
                    height = if (photo.height > 0) photo.height else cached.height,
                    isLivePhoto = resolvedLivePhoto,
                    colorFeatureBlob = cached.colorFeatureBlob ?: colorFeatureBlob
                )
            } else {
                // New entry: user overrides, group ids and place data are carried from any partial
                // cached row so re-indexing does not wipe them. faceCount -1 and
                // burstRepresentative true are the defaults for a photo not yet analysed.
                LocalAssetEntity(
                    mediaId = photo.id,
                    uri = photo.uri,
                    fileModifiedMillis = indexDateTaken,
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
            val withProfile = applyContentProfile(withFingerprint, profile)
            // Print eligibility needs pixels, so it is skipped when no bitmap was decoded.
            return if (bitmap != null) {
                applyPrintEligibility(withProfile, bitmap).withCaptureTimestampKey()
            } else {
                withProfile.withCaptureTimestampKey()
            }
        } finally {
            // The bitmap is declared outside try so this runs after every return or exception.
            recycleBitmap(bitmap)
        }
    }

}
