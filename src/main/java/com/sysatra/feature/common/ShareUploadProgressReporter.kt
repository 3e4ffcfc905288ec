/*
 * Turns upload lifecycle events for shared items into TransferAmbientEvent updates, and keeps an
 * in-flight id store, a per-item failure ledger and a stall detector in step with them. Each
 * progress event (begin, uploaded, hard failure, deferred retry) restarts the detector's progress
 * clock and adds or removes the id in the in-flight store before the status event is applied.
 * endBatch asks the detector about a stall using the ambient snapshot and the in-flight ids. If
 * the batch has stalled, it sets the status to paused as Stalled and moves every in-flight id to
 * deferred retry on a background scope. Reconciling goes through the handler held by
 * ShareUploadProgressReconcileCoordinator: it is awaited directly after an upload and launched on
 * the scope in the other cases.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 分享上传进度汇总入口：将上传语义事件写入 [TransferAmbientStatus]。
 */
@Singleton
class ShareUploadProgressReporter @Inject constructor(
    private val ambientStatus: TransferAmbientStatus,
    private val inflightStore: ShareUploadInflightStore,
    private val failureLedger: ShareUploadFailureLedger,
    private val stalledDetector: ShareUploadStalledDetector,
) {
    /**
     * SupervisorJob stops one failing launched coroutine from cancelling the others in this scope.
     * Nothing here cancels the scope, so it lives as long as this singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun beginCycle(pending: Int) {
        // This resets the progress clock, skip count and exclusive pause reason before the cycle
        // event, so a pause or skip count left over from an earlier cycle can't mark this one
        // stalled.
        stalledDetector.onCycleBegin()
        ambientStatus.apply(TransferAmbientEvent.BeginCycle(pending))
        scheduleShareUploadReconcile()
    }

    fun beginUploading(localId: String) {
        stalledDetector.onProgress()
        // A Stalled pause is lifted as soon as an item starts or finishes, so the status doesn't
        // stay Stalled once uploads move again.
        clearPausedIfStalled()
        inflightStore.begin(localId)
        ambientStatus.apply(TransferAmbientEvent.BeginUploading(1))
    }

    suspend fun uploaded(localId: String) {
        failureLedger.clear(localId)
        stalledDetector.onProgress()
        clearPausedIfStalled()
        inflightStore.end(localId)
        ambientStatus.apply(TransferAmbientEvent.Uploaded)
        reconcileShareUploadProgress()
    }

    suspend fun failedHard(localId: String, error: Throwable) {
        // Passing true records a hard failure. Unlike uploaded, this path doesn't clear a Stalled
        // pause.
        failureLedger.record(localId, error, true)
        stalledDetector.onProgress()
        inflightStore.end(localId)
        ambientStatus.apply(TransferAmbientEvent.FailedHard)
    }

    suspend fun deferredRetry(localId: String, error: Throwable) {
        failureLedger.record(localId, error)
        stalledDetector.onProgress()
        inflightStore.end(localId)
        // The ledger is asked after recording, so a retry that the ledger now counts as
        // hard-failed is shown as FailedHard rather than RetryableDeferred.
        if (failureLedger.isHardFailed(localId)) {
            ambientStatus.apply(TransferAmbientEvent.FailedHard)
        } else {
            ambientStatus.apply(TransferAmbientEvent.RetryableDeferred)
        }
    }

    fun paused(reason: TransferPauseReason) {
        when (reason) {
            TransferPauseReason.BlockedByWifi,
            TransferPauseReason.NetworkUnavailable,
            TransferPauseReason.DeferredByScheduler,
            TransferPauseReason.LowPowerMode -> stalledDetector.onExclusivePause(reason)
            // Stalled isn't passed to the detector, because a stall pause must not block later
            // timeout checks. It is still applied to the status below.
            TransferPauseReason.Stalled -> Unit
        }
        ambientStatus.apply(TransferAmbientEvent.Paused(reason))
    }

    fun noteInflightSkip() {
        stalledDetector.onInflightSkip()
    }

    fun clearPaused() {
        stalledDetector.onExclusivePause(null)
        ambientStatus.apply(TransferAmbientEvent.ClearPaused)
    }

    fun endBatch() {
        evaluateStalledAfterBatch()
        ambientStatus.apply(TransferAmbientEvent.EndBatch)
        scheduleShareUploadReconcile()
    }

    private fun evaluateStalledAfterBatch() {
        val snapshot = ambientStatus.snapshot.value
        // This is read before the launch below, so the retries act on the ids that were in flight
        // when the stall was decided.
        val inflightLocalIds = inflightStore.localIds.value
        val shouldMarkStalled = stalledDetector.shouldMarkStalled(
            uploading = snapshot.uploading,
            hasInflightLocalId = inflightLocalIds.isNotEmpty(),
        )
        if (!shouldMarkStalled) {
            return
        }
        ambientStatus.apply(TransferAmbientEvent.Paused(TransferPauseReason.Stalled))
        // 在同一协程中依次将在途项转为延后重试
        scope.launch {
            // Each deferredRetry removes its id from the in-flight store and restarts the progress
            // clock, which begins the timeout afresh.
            inflightLocalIds.forEach { localId ->
                deferredRetry(localId, ShareUploadStalledException())
            }
        }
    }

    private fun clearPausedIfStalled() {
        if (ambientStatus.snapshot.value.pausedReason == TransferPauseReason.Stalled) {
            ambientStatus.apply(TransferAmbientEvent.ClearPaused)
        }
    }

    fun idleReconcile(pending: Int, failed: Int = 0) {
        ambientStatus.apply(TransferAmbientEvent.IdleReconcile(pending, failed))
        scheduleShareUploadReconcile()
    }

    fun clearShareAlbumSession() {
        stalledDetector.onExclusivePause(null)
        ambientStatus.apply(TransferAmbientEvent.ClearPaused)
        // The order matters: the pause is dropped first, then the pending and failed counts are
        // reset to zero.
        ambientStatus.apply(TransferAmbientEvent.IdleReconcile(0, 0))
        scheduleShareUploadReconcile()
    }

    private fun scheduleShareUploadReconcile() {
        scope.launch {
            reconcileShareUploadProgress()
        }
    }

    private suspend fun reconcileShareUploadProgress() {
        // Nothing happens when no handler is set. The handler receives whichever album id is
        // active at call time.
        ShareUploadProgressReconcileCoordinator.reconcileHandler?.invoke(
            ShareUploadProgressReconcileCoordinator.activeAlbumId,
        )
    }
}
