/*
 * Immutable transfer counters for the ambient indicator, with flags derived from them.
 */
package com.sysatra.feature.common

data class TransferAmbientSnapshot(
  val pending: Int = 0,
  val uploading: Int = 0,
  val failed: Int = 0,
  val pausedReason: TransferPauseReason? = null,
  val lastCompletedAtMillis: Long? = null,
) {
  /**
   * Failures or a pause alone do not count as active.
   */
  val isActive: Boolean get() = pending > 0 || uploading > 0
  val hasFailure: Boolean get() = failed > 0
  val inFlightTotal: Int get() = pending + uploading

  companion object {
    val Empty = TransferAmbientSnapshot()
  }
}
