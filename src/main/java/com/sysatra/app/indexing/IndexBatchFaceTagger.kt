/*
 * Runs face post-processing for a batch of media ids. It loads their asset rows, asks
 * IndexFacePostProcessPolicy whether each asset is skipped, gets only a face-version bump, or
 * needs detection, and writes face counts and closed-eyes flags through the local asset DAO. tag
 * drives the loop inside a photoFaceIndexer member session. It waits while the scan is paused,
 * thermal policy parks the work, or the grid is scrolling, and stops on cancellation or active
 * content indexing. Each handled asset advances live face progress and, during turbo scans, feeds
 * a throttled people preview held in this singleton's fields.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.common.TurboScanPreviewPhoto
import com.sysatra.feature.timeline.IndexFacePostProcessPolicy
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.classifier.ClassificationBitmapLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Face detect + persist as batch members complete.
 */
@Singleton
class IndexBatchFaceTagger @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val photoFaceIndexer: PhotoFaceIndexer,
    private val closedEyesDetector: ClosedEyesDetector,
    private val thermalPolicy: LibraryIndexThermalPolicy,
    private val scanProgressStore: LibraryScanProgressStore,
    private val continuityPreparer: FaceContinuityPreparer,
) {
    /**
     * Newest previews sit at the front; notePeoplePreview trims the deque to four.
     */
    private val peoplePreview = ArrayDeque<TurboScanPreviewPhoto>(4)
    /**
     * Elapsed-realtime stamp of the last published preview; starting at 0 lets the first note
     * publish once 900 ms have passed since boot.
     */
    private var peoplePreviewAt = 0L

    /**
     * Returns ids still unsettled. The whole input comes back when continuity assignment cannot be
     * enabled, an empty list comes back when nothing needs work, and otherwise the pending assets
     * the loop never reached are returned.
     */
    suspend fun tag(mediaIds: List<Long>): List<Long> {
        if (mediaIds.isEmpty()) return emptyList()
        // Enabling assignment needs the encoder and one prepared continuity chunk; any failure
        // hands the whole batch back unprocessed.
        if (!continuityPreparer.assignmentAllowed()) {
            if (!photoFaceIndexer.isEncoderLoaded()) return mediaIds
            if (!continuityPreparer.prepareChunk()) return mediaIds
            if (!continuityPreparer.assignmentAllowed()) return mediaIds
        }
        val dao = database.localAssetDao()
        // Duplicates are dropped before lookup; ids without a row produce no entity and are never
        // returned.
        val entities = dao.getByMediaIdsSafe(mediaIds.distinct())
        val pending = entities.filter { asset ->
            IndexFacePostProcessPolicy.action(asset) != IndexFacePostProcessPolicy.Action.Skip
        }
        if (pending.isEmpty()) return emptyList()

        // Every visited asset is removed whatever its outcome, so after an early break only
        // unvisited assets remain.
        val settled = pending.toMutableList()
        // The session is closed in the finally block even on cancellation or an exception.
        photoFaceIndexer.beginMemberSession()
        seedFaceLive()
        try {
            for (asset in pending) {
                // Checked both before and after the pause wait, since a long wait can coincide
                // with cancellation or content indexing starting.
                if (!kotlinx.coroutines.currentCoroutineContext().isActive ||
                    IndexRunGate.contentIndexActive
                ) {
                    break
                }
                awaitWhilePaused()
                if (!kotlinx.coroutines.currentCoroutineContext().isActive ||
                    IndexRunGate.contentIndexActive
                ) {
                    break
                }
                // The action is evaluated again here rather than reused from the filter above.
                when (IndexFacePostProcessPolicy.action(asset)) {
                    IndexFacePostProcessPolicy.Action.Skip -> settled.remove(asset)
                    IndexFacePostProcessPolicy.Action.BumpVersion -> {
                        persistBump(asset)
                        settled.remove(asset)
                    }
                    IndexFacePostProcessPolicy.Action.Detect -> {
                        detectAndPersist(asset)
                        settled.remove(asset)
                    }
                }
            }
        } finally {
            photoFaceIndexer.endMemberSession()
        }
        return settled.map { it.mediaId }
    }

    private suspend fun persistBump(asset: LocalAssetEntity) {
        val dao = database.localAssetDao()
        // 7 is the face index version written for processed assets
        dao.updateFaceIndex(
            asset.mediaId,
            asset.faceCount.coerceAtLeast(0),
            7,
        )
        notePeoplePreview(asset)
    }

    private suspend fun detectAndPersist(asset: LocalAssetEntity) {
        // Folded assets are indexed without decoding a bitmap; a null count writes nothing and
        // skips the cooldown.
        if (asset.shouldFold) {
            val count = photoFaceIndexer.indexPhoto(
                mediaId = asset.mediaId,
                bitmap = null,
                asset = asset,
            ) ?: return
            database.localAssetDao().updateFaceIndex(
                asset.mediaId,
                count,
                7,
            )
            notePeoplePreview(asset)
            return
        }
        // Returns without writing, so the stored face version is left unchanged.
        if (!photoFaceIndexer.isEncoderLoaded()) {
            Log.i(TAG, "defer face detect: encoder not loaded mediaId=${asset.mediaId}")
            return
        }
        val uri = Uri.parse(asset.uri)
        // Decodes at most 2048 px on the long edge; the result may be null and is still passed to
        // indexPhoto.
        val bitmap = ClassificationBitmapLoader.decodeUri(
            context.contentResolver,
            uri,
            maxEdge = 2048,
            config = Bitmap.Config.ARGB_8888,
        )
        // A lazy 4096 px decode is offered only when the first decode succeeded.
        val highResProvider: (suspend () -> Bitmap?)? = bitmap?.let {
            suspend {
                ClassificationBitmapLoader.decodeUri(
                    context.contentResolver,
                    uri,
                    maxEdge = 4096,
                    config = Bitmap.Config.ARGB_8888,
                )
            }
        }

        try {
            val count = photoFaceIndexer.indexPhoto(
                mediaId = asset.mediaId,
                bitmap = bitmap,
                asset = asset,
                highResolutionBitmapProvider = highResProvider,
                mayDeferAssign = true,
            ) ?: return
            val dao = database.localAssetDao()
            dao.updateFaceIndex(
                asset.mediaId,
                count,
                7,
            )
            notePeoplePreview(asset)
            if (bitmap != null) {
                // A failing detector is treated as eyes open; the flag is only written when a
                // bitmap exists.
                val closed = runCatching { closedEyesDetector.hasClosedEyes(bitmap) }
                    .getOrDefault(false)
                dao.updateClosedEyes(asset.mediaId, closed)
            }
        } finally {
            bitmap.recycleSafe()
        }

        // The cooldown depends on whether a turbo scan is active and runs after each completed
        // detection.
        val cooldownMs = thermalPolicy.perPhotoCooldownMs(
            scanProgressStore.progress.value.isTurboActive,
        )
        if (cooldownMs <= 0L) return
        delay(cooldownMs)
    }

    private suspend fun awaitWhilePaused() {
        // Polls every 120 ms; grid scrolling blocks only when the timeline is not covered by
        // organizing.
        while (scanProgressStore.isPauseRequested() ||
            thermalPolicy.shouldParkFacePostProcess ||
            (GridScrollPerformanceGate.isScrollInteractionActive() &&
                !TimelineAttentionGate.isCoveredByOrganizing)
        ) {
            // Leaves the wait early; tag then sees the same condition and stops the batch.
            if (!kotlinx.coroutines.currentCoroutineContext().isActive ||
                IndexRunGate.contentIndexActive
            ) {
                break
            }
            delay(120L)
        }
    }

    private fun Bitmap?.recycleSafe() {
        if (this != null && !isRecycled) recycle()
    }

    private fun notePeoplePreview(asset: LocalAssetEntity) {
        // Videos neither advance face progress nor appear in the preview.
        if (asset.contentKindRaw == PhotoContentKind.Video.raw) return
        scanProgressStore.advanceFaceLive()
        if (!asset.uri.isNullOrBlank() && scanProgressStore.progress.value.isTurboActive) {
            peoplePreview.addFirst(
                TurboScanPreviewPhoto(
                    mediaId = asset.mediaId,
                    uri = asset.uri,
                    label = TurboScanPreviewLabel.People,
                ),
            )
            while (peoplePreview.size > 4) peoplePreview.removeLast()
            val nowMs = SystemClock.elapsedRealtime()
            // The deque is always updated but published at most every 900 ms. For example, with a
            // note at 1000 ms, one at 1500 ms is skipped and one at 1900 ms publishes the latest
            // four.
            if (nowMs - peoplePreviewAt >= 900L) {
                peoplePreviewAt = nowMs
                scanProgressStore.noteTurboPreview(
                    TurboProgressRowKind.People,
                    peoplePreview.toList(),
                )
            }
        }
    }

    private suspend fun seedFaceLive() {
        val dao = database.localAssetDao()
        val indexed = dao.countIndexedNonVideoAssets()
        if (indexed <= 0) return
        val backlog = dao.countIndexedWithStaleFaceIndex(
            minFaceVersion = 7,
            minClosedEyesVersion = 6,
        )
        // For example, 100 indexed and 30 stale gives 70 done; coerceIn keeps the value in
        // 0..indexed if the backlog count exceeds indexed.
        val done = (indexed - backlog).coerceIn(0, indexed)
        scanProgressStore.seedFaceLive(processed = done, total = indexed)
    }

    private companion object {
        const val TAG = "IndexBatchFaceTagger"
    }
}
