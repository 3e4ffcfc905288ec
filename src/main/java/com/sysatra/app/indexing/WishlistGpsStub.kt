/*
 * Checks and builds GPS rows for media items. needsConfirm compares a stored fingerprint with one
 * from fingerprintFor, which is built from capture time, add time, coordinates and size. entity
 * then writes a row that carries that fingerprint and the confirmation time.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetGpsSlot
import com.sysatra.core.database.PlaceMetadataFingerprint
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.timeline.PhotoContentKind

/** Seeds GPS rows for the place-metadata wishlist from [MediaPhotoItem]; fingerprint gates re-confirm. */
object WishlistGpsStub {

    /**
     * Asks for re-confirmation when there is no row, when the row was never confirmed, or when any
     * fingerprinted value has changed.
     */
    fun needsConfirm(slot: LocalAssetGpsSlot?, fingerprint: String): Boolean {
        if (slot == null) return true
        if (slot.placeMetadataConfirmedAt == null) return true
        return slot.placeMetadataFingerprint != fingerprint
    }

    /**
     * isVideo is ignored, so videos without coordinates are read too. A read happens whenever
     * either coordinate is null.
     */
    fun shouldReadGps(isVideo: Boolean, latitude: Double?, longitude: Double?): Boolean =
        !alreadyHasGps(latitude, longitude)

    @Deprecated("Use shouldReadGps; videos are included in place metadata pass.")
    fun shouldReadHeader(isVideo: Boolean, latitude: Double?, longitude: Double?): Boolean =
        !isVideo && !alreadyHasGps(latitude, longitude)

    fun alreadyHasGps(latitude: Double?, longitude: Double?): Boolean =
        latitude != null && longitude != null

    fun takenAtMillis(photo: MediaPhotoItem): Long =
        when {
            photo.dateTakenMillis > 0L -> photo.dateTakenMillis
            // Falls back to the add time, given in seconds and scaled to milliseconds: 1_000 s
            // becomes 1_000_000 ms. Zero means neither time is known.
            photo.dateAddedEpochSeconds > 0L -> photo.dateAddedEpochSeconds * 1_000L
            else -> 0L
        }

    fun fingerprintFor(photo: MediaPhotoItem, latitude: Double?, longitude: Double?): String =
        PlaceMetadataFingerprint.fromMediaObservation(
            dateTakenMillis = takenAtMillis(photo),
            dateAddedEpochSeconds = photo.dateAddedEpochSeconds,
            latitude = latitude,
            longitude = longitude,
            width = photo.width,
            height = photo.height,
        )

    /**
     * Videos get the video content kind and their duration, while other items get a null kind and
     * zero duration. The row then passes through withGeohash7Cluster before it is returned.
     */
    fun entity(
        photo: MediaPhotoItem,
        latitude: Double?,
        longitude: Double?,
        fingerprint: String,
        confirmedAt: Long,
    ): LocalAssetEntity =
        LocalAssetEntity(
            mediaId = photo.id,
            uri = photo.uri,
            dateTakenMillis = takenAtMillis(photo),
            latitude = latitude,
            longitude = longitude,
            width = photo.width,
            height = photo.height,
            contentKindRaw = if (photo.isVideo) PhotoContentKind.Video.raw else null,
            durationMs = if (photo.isVideo) photo.durationMs else 0L,
            placeMetadataFingerprint = fingerprint,
            placeMetadataConfirmedAt = confirmedAt,
        ).withGeohash7Cluster()
}
