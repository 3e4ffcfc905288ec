/*
 * Holds one display row of scan progress, with a completion fraction derived from its processed
 * and total counts and a ready flag taken from its phase.
 */
package com.sysatra.feature.common

data class TurboProgressRow(
    val kind: TurboProgressRowKind,
    val phase: LibraryCapabilityPhase,
    val processed: Int? = null,
    val total: Int? = null,
    val isRunning: Boolean = false,
    val isPrimary: Boolean = false,
    val showsProgressBar: Boolean = false,
) {
    val fraction: Double?
        get() {
            val processedCount = processed ?: return null
            val totalCount = total ?: return null
            if (totalCount <= 0) return null
            // A Waiting row whose count has reached its total reports no fraction, so 5 of 5 gives
            // null rather than 1.0; otherwise 12 of 10 clamps to 1.0.
            if (phase == LibraryCapabilityPhase.Waiting &&
                processedCount >= totalCount
            ) {
                return null
            }
            return (processedCount.toDouble() / totalCount).coerceIn(0.0, 1.0)
        }

    val displaysReady: Boolean
        get() = phase == LibraryCapabilityPhase.Ready
}
