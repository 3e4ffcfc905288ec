package com.sysatra.app.indexing

import android.net.Uri
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.timeline.GpsCoordinates
import com.sysatra.feature.timeline.PhotoGpsExtractor
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    private val gpsExtractor: PhotoGpsExtractor,
) {
    companion object

    private sealed interface PlaceMetadataOutcome {
        data class Ready(val photo: MediaPhotoItem, val gps: GpsCoordinates?) : PlaceMetadataOutcome
        data class SkippedAlreadyConfirmed(val hasGps: Boolean) : PlaceMetadataOutcome
    }

    // Trusts the cached asset only when it has a real capture date and GPS; otherwise reads the file and fills gaps from the cache.
    private fun resolveCapture(photoUri: Uri, photo: MediaPhotoItem, cached: LocalAssetEntity?): OriginalCaptureMetadata {
        val timestampLooksLikeInsert = CaptureDateResolver.isLikelyInsertTimestamp(photo.dateTakenMillis, photo.dateAddedEpochSeconds)
        // A cached date of zero or below counts as missing, so it never satisfies the cache check.
        val hasCachedDate = cached?.dateTakenMillis?.let { it > 0L } == true
        // Both coordinates must be present; a lone latitude or longitude counts as no GPS.
        val hasCachedGps = cached?.latitude != null && cached.longitude != null
        val cachedMetadata = OriginalCaptureMetadata.fromLocalAsset(
            capturedAtEpochMillis = cached?.dateTakenMillis,
            latitude = cached?.latitude,
            longitude = cached?.longitude,
        )
        // If the photo's own date looks like an insert timestamp, the file is re-read even when
        // the cache holds a date and GPS.
        if (hasCachedDate && !timestampLooksLikeInsert && hasCachedGps) return cachedMetadata
        return gpsExtractor.extractCapture(photoUri).merging(cachedMetadata)
    }
}
