/*
 * Maps each event to a copied snapshot, then stamps or clears the completion time depending on
 * whether all counts reached zero.
 */
package com.sysatra.feature.common

import kotlin.math.max

class TransferAmbientStatusReducer {

  fun reduce(
    snapshot: TransferAmbientSnapshot,
    event: TransferAmbientEvent,
    nowMillis: Long = System.currentTimeMillis(),
  ): TransferAmbientSnapshot {
    // BeginCycle replaces pending and clears the pause, but keeps the uploading and failed counts.
    val after = when (event) {
      is TransferAmbientEvent.BeginCycle ->
        snapshot.copy(
          pending = max(0, event.pending),
          pausedReason = null,
        )
      is TransferAmbientEvent.BeginUploading ->
        snapshot.copy(uploading = snapshot.uploading + max(0, event.count))
      // A finished item leaves both the queue and the upload slot; for example, pending 2 and
      // uploading 1 become 1 and 0.
      TransferAmbientEvent.Uploaded ->
        snapshot.copy(
          pending = max(0, snapshot.pending - 1),
          uploading = max(0, snapshot.uploading - 1),
        )
      // A hard failure frees the upload slot but leaves pending untouched.
      TransferAmbientEvent.FailedHard ->
        snapshot.copy(
          uploading = max(0, snapshot.uploading - 1),
          failed = snapshot.failed + 1,
        )
      // Only the upload slot is freed, so the item still counts as pending.
      TransferAmbientEvent.RetryableDeferred ->
        snapshot.copy(uploading = max(0, snapshot.uploading - 1))
      is TransferAmbientEvent.Paused ->
        snapshot.copy(pausedReason = event.reason)
      TransferAmbientEvent.ClearPaused ->
        snapshot.copy(pausedReason = null)
      TransferAmbientEvent.EndBatch ->
        snapshot.copy(uploading = 0)
      is TransferAmbientEvent.IdleReconcile -> {
        var next = snapshot.copy(
          pending = max(0, event.pending),
          failed = max(0, event.failed),
        )
        // A pause survives a reconcile while work remains queued or uploading.
        if (next.pending == 0 && next.uploading == 0) {
          next = next.copy(pausedReason = null)
        }
        next
      }
    }

    // Stamp the completion time once when work drains to idle; clear it while work remains.
    val nowIdle = after.pending == 0 && after.uploading == 0 && after.failed == 0
    // Failures count as busy, so a reconcile that clears failures also stamps the time.
    val wasBusy = snapshot.pending > 0 || snapshot.uploading > 0 || snapshot.failed > 0
    return if (nowIdle) {
      if (wasBusy && after.lastCompletedAtMillis == null) {
        after.copy(lastCompletedAtMillis = nowMillis)
      } else {
        after
      }
    } else {
      // Any remaining failure also clears the stamp, because idle requires failed to be zero.
      after.copy(lastCompletedAtMillis = null)
    }
  }
}
