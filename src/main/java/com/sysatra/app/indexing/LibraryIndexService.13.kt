package com.sysatra.app.indexing

import android.os.SystemClock
import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetGpsSlot
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.common.TurboScanPreviewPhoto
import com.sysatra.feature.timeline.GpsCoordinates
import com.sysatra.feature.timeline.PhotoContentKind
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.collections.ArrayDeque

@Singleton
class LibraryIndexService @Inject constructor(
    private val database: SysaTraDatabase,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val batchEventBus: LibraryIndexBatchEventBus,
) {

    private fun publishGpsPreview(
        service: LibraryIndexService,
        recentGpsPreview: kotlin.collections.ArrayDeque<TurboScanPreviewPhoto>,
        lastGpsPreviewEmitMs: kotlin.jvm.internal.Ref.LongRef,
        force: Boolean,
    ) {
        // There is nothing to show outside turbo mode or before any tile exists.
        if (!service.scanProgressStore.progress.value.isTurboActive || recentGpsPreview.isEmpty()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Unforced emits are throttled to one per 900 ms. For example, an emit at 1000 blocks
        // unforced ones until 1900.
        if (!force && now - lastGpsPreviewEmitMs.element < 900L) {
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
        // The elapsed time is at least 1 ms to avoid dividing by zero. For example, 1500
        // confirmations in 3000 ms logs 500.0/s.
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
        // Flush runs only when ids are queued or the confirmed count differs from the last logged
        // count.
        if (pendingGpsEvent.isNotEmpty() || confirmed.element != lastFlushConfirmed.element) {
            if (pendingGpsEvent.isNotEmpty()) {
                // The ids are copied before clearing, so the event keeps its own list.
                val updates = pendingGpsEvent.toList()
                pendingGpsEvent.clear()
                service.batchEventBus.tryEmit(LibraryIndexBatchEvent.GpsPrefetched(localAssetIds = updates))
            }
            service.placeCoverageStore.updateMetadataProgress(
                confirmed = confirmed.element,
                total = photos.size,
                noGpsCount = noGps.element,
            )
            // A flush always pushes the preview, bypassing the throttle.
            publishGpsPreview(service, recentGpsPreview, lastGpsPreviewEmitMs, force = true)
            // lastFlushConfirmed advances only here, so a log line is written at most once per 500
            // or more new confirmations.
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

    private suspend fun confirmOne(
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
        // A run whose generation is no longer current must not write anything, so it stops before
        // claiming the item.
        if (!IndexRunGate.isPlaceMetadataGenerationCurrent(indexGeneration)) {
            return
        }
        // Only one worker may handle a media id at a time. If the claim fails, another worker owns
        // the id, so this returns without releasing it.
        if (!IndexRunGate.tryClaimMediaId(photo.id)) {
            return
        }
        // Every exit after a successful claim, including the early return below, goes through the
        // finally block and releases the id.
        try {
            val slot = currentExisting[photo.id]
            // EXIF coordinates win. Each axis falls back separately to the stored slot, so a photo
            // with no EXIF keeps its known location.
            val latitude = exifCoords?.latitude ?: slot?.latitude
            val longitude = exifCoords?.longitude ?: slot?.longitude
            val fingerprint = WishlistGpsStub.fingerprintFor(
                photo = photo,
                latitude = latitude,
                longitude = longitude,
            )
            // Unchanged items still count as confirmed and toward noGps, so the counters cover
            // every photo and not only the rewritten ones.
            if (!WishlistGpsStub.needsConfirm(slot = slot, fingerprint = fingerprint)) {
                confirmed.element++
                if (!WishlistGpsStub.alreadyHasGps(latitude, longitude)) {
                    noGps.element++
                }
                return
            }
            // A resize is checked only for assets that were already content-indexed. A width or
            // height of 0 means unknown and never triggers it.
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
            // With no cached slot, the row is inserted if absent. Otherwise the existing row is
            // updated in place.
            if (slot == null) {
                service.database.localAssetDao().insertAllIfAbsent(
                    listOf(
                        WishlistGpsStub.entity(
                            photo = photo,
                            latitude = latitude,
                            longitude = longitude,
                            fingerprint = fingerprint,
                            metadataIndexedAt = now,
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
            // A photo dimension of 0 keeps the slot's value. For example, width 0 with slot width
            // 4032 stays 4032.
            val updated = com.sysatra.core.database.LocalAssetGpsSlot(
                localAssetId = photo.id,
                latitude = latitude,
                longitude = longitude,
                sourceFingerprint = fingerprint,
                metadataVerifiedAtMs = now,
                width = photo.width.takeIf { it > 0 } ?: slot?.width ?: 0,
                height = photo.height.takeIf { it > 0 } ?: slot?.height ?: 0,
                indexedAt = slot?.indexedAt,
            )
            // Writing the cache back lets a later call for the same id see the new fingerprint and
            // skip the rewrite.
            currentExisting[photo.id] = updated
            confirmed.element++
            val hasGps = WishlistGpsStub.alreadyHasGps(latitude, longitude)
            if (!hasGps) {
                noGps.element++
            }
            // Only rewritten rows are queued for the GpsPrefetched event.
            pendingGpsEvent.add(photo.id)
            // Stream confirmed photos (not videos) into the turbo locations preview.
            if (!photo.isVideo &&
                service.scanProgressStore.progress.value.isTurboActive
            ) {
                val tile =
                    TurboScanPreviewPhoto(
                        localAssetId = photo.id,
                        uriString = photo.uri,
                        label =
                            if (hasGps) {
                                TurboScanPreviewLabel.HasGps
                            } else {
                                TurboScanPreviewLabel.NoGps
                            },
                    )
                recentGpsPreview.addFirst(tile)
                // The preview holds the 4 newest tiles, newest first.
                while (recentGpsPreview.size > 4) {
                    recentGpsPreview.removeLast()
                }
                publishGpsPreview(service, recentGpsPreview, lastGpsPreviewEmitMs, force = false)
            }
        } finally {
            IndexRunGate.releaseMediaId(photo.id)
        }
    }
}
