/*
 * Events that drive the ambient transfer indicator, each carrying only the count or pause reason
 * the reducer folds into a snapshot.
 */
package com.sysatra.feature.common

sealed interface TransferAmbientEvent {
  data class BeginCycle(val pending: Int) : TransferAmbientEvent
  data object Uploaded : TransferAmbientEvent
  data object FailedHard : TransferAmbientEvent
  data object RetryableDeferred : TransferAmbientEvent
  data class BeginUploading(val count: Int) : TransferAmbientEvent
  data class Paused(val reason: TransferPauseReason) : TransferAmbientEvent
  data object ClearPaused : TransferAmbientEvent
  data object EndBatch : TransferAmbientEvent
  /**
   * Overwrites both pending and failed counts, so omitting failed resets failures to zero.
   */
  data class IdleReconcile(val pending: Int, val failed: Int = 0) : TransferAmbientEvent
}
