/*
 * Processes one chunk of place metadata items for LibraryIndexService in two phases. First, each
 * item runs in its own async coroutine under the caller's semaphore. It reads its slot from the
 * shared map, asks WishlistGpsStub whether it needs confirming and, if so, whether to read GPS
 * from its uri, and yields a PlaceMetadataOutcome. After awaitAll, the outcomes are applied one by
 * one in chunk order, so the counters, slot map, event list and preview deque shared with the
 * caller are only changed sequentially. Skipped items only bump confirmed and noGps; Ready items
 * go through confirmOne, which checks the generation and the media id claim before writing.
 */
package com.sysatra.app.indexing

import android.net.Uri
import com.sysatra.core.database.LocalAssetGpsSlot
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.TurboScanPreviewPhoto
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun LibraryIndexService.placeMetadataChunk(
    chunk: List<MediaPhotoItem>,
    videoSemaphore: Semaphore,
    slots: HashMap<Long, LocalAssetGpsSlot>,
    confirmed: Ref.IntRef,
    noGps: Ref.IntRef,
    generation: Long,
    emittedIds: ArrayList<Long>,
    gpsPreview: ArrayDeque<TurboScanPreviewPhoto>,
    gpsPreviewAt: Ref.LongRef,
) {
    val outcomes = coroutineScope {
        chunk.map { photo ->
            async {
                // The semaphore bounds how many reads run at once across every chunk that shares
                // it; the slot map is only read during this phase.
                videoSemaphore.withPermit {
                    val slot = slots[photo.id]
                    val fingerprint = WishlistGpsStub.fingerprintFor(
                        photo,
                        slot?.latitude,
                        slot?.longitude,
                    )
                    if (!WishlistGpsStub.needsConfirm(slot, fingerprint)) {
                        LibraryIndexService.PlaceMetadataOutcome.SkippedAlreadyConfirmed(
                            hasGps = WishlistGpsStub.alreadyHasGps(
                                slot?.latitude,
                                slot?.longitude,
                            ),
                        )
                    } else {
                        // shouldReadGps gets the item's own isVideo flag and its cached
                        // coordinates to decide whether a read is needed at all.
                        val gps = if (
                            WishlistGpsStub.shouldReadGps(
                                isVideo = photo.isVideo,
                                latitude = slot?.latitude,
                                longitude = slot?.longitude,
                            )
                        ) {
                            gpsExtractor.extractLibraryGps(Uri.parse(photo.uri), true)
                        } else {
                            null
                        }
                        LibraryIndexService.PlaceMetadataOutcome.Ready(photo = photo, gps = gps)
                    }
                }
            }
        }.awaitAll()
    }
    // outcomes keep chunk order, because map followed by awaitAll preserves it, so confirmations
    // are applied in the order of the input list.
    for (outcome in outcomes) {
        when (outcome) {
            is LibraryIndexService.PlaceMetadataOutcome.SkippedAlreadyConfirmed -> {
                confirmed.element += 1
                if (!outcome.hasGps) noGps.element += 1
            }
            is LibraryIndexService.PlaceMetadataOutcome.Ready -> {
                confirmOne(
                    indexGeneration = generation,
                    currentExisting = slots,
                    confirmed = confirmed,
                    noGps = noGps,
                    service = this,
                    pendingGpsEvent = emittedIds,
                    recentGpsPreview = gpsPreview,
                    lastGpsPreviewEmitMs = gpsPreviewAt,
                    photo = outcome.photo,
                    exifCoords = outcome.gps,
                )
            }
        }
    }
}
