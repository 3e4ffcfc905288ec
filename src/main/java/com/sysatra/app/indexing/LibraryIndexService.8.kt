package com.sysatra.app.indexing

import android.util.Log
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.timeline.classifier.ContentClassifierConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// This file shows one part of the LibraryIndexService class. This part holds the
// content-index bookkeeping, the pause and metadata gating loops, the thermal
// cooldown, and the per-photo indexing steps.
// Members used here but declared in other parts of the class:
//   suspend fun enqueueStaleFaceBacklog()
//   private suspend fun indexPhotoCore(photo: MediaPhotoItem, cached: LocalAssetEntity?): LocalAssetEntity
//   private fun noteClassificationPreview(photo: MediaPhotoItem, entity: LocalAssetEntity)
@Singleton
class LibraryIndexService @Inject constructor(
    private val scanProgressStore: LibraryScanProgressStore,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val batchFlushCoordinator: LibraryIndexBatchFlushCoordinator
) {

    // Returns true when a content index run was already active (nested call).
    private fun beginContentIndex(): Boolean {
        val nested = IndexRunGate.contentIndexActive
        if (!nested) IndexRunGate.contentIndexActive = true
        return nested
    }

    private suspend fun endContentIndex(nested: Boolean) {
        // Only the outermost run clears the flag and queues the stale face backlog; nested callers
        // leave both to it.
        if (nested) return
        IndexRunGate.contentIndexActive = false
        enqueueStaleFaceBacklog()
    }

    private suspend fun flushPendingWrites(
        processedEntities: MutableList<LocalAssetEntity>?,
        force: Boolean = false
    ) {
        val pendingWrites = batchFlushCoordinator.flushIfNeeded(
            isInteractionPaused = isInteractionPaused(),
            force = force
        )
        if (pendingWrites.isEmpty()) return
        // A null list means the caller does not collect the flushed entities.
        processedEntities?.addAll(pendingWrites)
        clusterFlushDriver.enqueueBatchSaved(pendingWrites.map { it.mediaId })
    }

    private fun isInteractionPaused(): Boolean {
        return timelineScrollInteractionActive()
    }

    private fun timelineScrollInteractionActive(): Boolean {
        // Scrolling does not count as a pause while the timeline is covered by organizing.
        return GridScrollPerformanceGate.isScrollInteractionActive() &&
            !TimelineAttentionGate.isCoveredByOrganizing()
    }

    // An explicit pause request waits without limit; other pause reasons wait at most 250 rounds.
    private suspend fun awaitWhilePaused() {
        // 250 rounds of 120 ms caps thermal and scroll pauses at about 30 s.
        var waits = 0
        while ((scanProgressStore.isPauseRequested ||
                thermalPolicy.shouldPauseIndexing ||
                timelineScrollInteractionActive()) &&
            currentCoroutineContext().isActive &&
            (scanProgressStore.isPauseRequested || waits < 250)
        ) {
            delay(120L)
            waits += 1
        }
    }

    private suspend fun awaitPlaceMetadataTurn(): Long? {
        var waits = 0
        // Keeps retrying until a token is granted; returns null only once the coroutine is
        // cancelled.
        while (currentCoroutineContext().isActive) {
            val token = IndexRunGate.tryBeginPlaceMetadataPass()
            if (token != null) return token
            // Logs only on the first failed attempt.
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
        // Capped at 250 rounds, about 30 s, then returns even if still gated.
        while (currentCoroutineContext().isActive &&
            (scanProgressStore.isHardStopRequested || thermalPolicy.shouldPausePlaceMetadata) &&
            waits < 250
        ) {
            delay(120L)
            waits += 1
        }
    }

    private suspend fun applyThermalCooldown(didHeavyWork: Boolean = true) {
        if (!didHeavyWork) return
        val turbo = scanProgressStore.progress.value.isTurboActive
        val cooldownMs = thermalPolicy.perPhotoCooldownMs(turbo)
        if (cooldownMs > 0L) {
            delay(cooldownMs)
        }
    }

    private suspend fun indexPhoto(photo: MediaPhotoItem, cached: LocalAssetEntity?): LocalAssetEntity {
        awaitWhilePaused()
        // Waits without a round limit, so photo indexing does not overlap an active place metadata
        // pass.
        while (IndexRunGate.placeMetadataActive && currentCoroutineContext().isActive) {
            delay(120L)
        }
        var claimWaits = 0
        // At most 250 rounds of 120 ms, about 30 s; after that indexing goes ahead without the
        // claim.
        while (
            !IndexRunGate.tryClaimMediaId(photo.id) &&
            currentCoroutineContext().isActive &&
            claimWaits < 250
        ) {
            delay(120L)
            claimWaits += 1
        }
        try {
            val entity = indexPhotoCore(photo, cached)
            // A preview counted as shown only when the cached row was indexed and has a non-blank
            // pHash.
            val hadClassificationPreview = cached?.indexedAt != null && !cached.pHash.isNullOrBlank()
            if (
                LibraryIndexContentGate.showsClassificationPreview(
                    hadClassificationPreview = hadClassificationPreview,
                    needsClassification = ContentClassifierConfig.needsReclassification(cached)
                )
            ) {
                noteClassificationPreview(photo, entity)
            }
            // Pauses again after the work so the caller's next step waits out any pause that began
            // meanwhile.
            awaitWhilePaused()
            return entity
        } finally {
            // Runs in finally so a thrown error or cancellation in indexPhotoCore never leaves the
            // id held.
            IndexRunGate.releaseMediaId(photo.id)
        }
    }

}
