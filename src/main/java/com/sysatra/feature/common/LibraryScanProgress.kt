/*
 * Holds one snapshot of a library scan's state and derives the display values from its raw counts.
 * These values are a clamped processed count, a fraction between 0 and 1, an integer percent, and
 * whether to show a banner. Every derived value is recomputed on each read from the constructor
 * fields.
 */
package com.sysatra.feature.common

data class LibraryScanProgress(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val pauseState: LibraryScanPauseState = LibraryScanPauseState.Active,
    val isFinalizing: Boolean = false,
    val processedCount: Int = 0,
    val totalCount: Int = 0,
    val etaText: String? = null,
    val pendingVisible: Int = 0,
    val isTurboActive: Boolean = false,
    val isIncremental: Boolean = false,
    val thermalPhase: TurboScanThermalPhase = TurboScanThermalPhase.Normal,
    val showCompletionSheet: Boolean = false,
    val completionSnapshot: LibraryScanCompletionSnapshot? = null,
    val priorityProgress: LibraryScanPriorityProgress? = null,
    val semanticLiveProcessed: Int? = null,
    val semanticLiveTotal: Int? = null,
    val faceLiveProcessed: Int? = null,
    val faceLiveTotal: Int? = null
) {
    /**
     * The banner needs a nonzero total, and it stays up while finalizing even after processed
     * reaches total.
     */
    val showBanner: Boolean
        get() = (isRunning || isPaused) && totalCount > 0 && (processedCount < totalCount || isFinalizing)

    /**
     * For example, processed 12 with total 10 gives 10, and with total 0 the raw count passes
     * through.
     */
    val safeProcessed: Int
        get() = if (totalCount > 0) processedCount.coerceAtMost(totalCount) else processedCount

    val displayProgress: Double
        get() = if (totalCount <= 0) 0.0 else (safeProcessed.toDouble() / totalCount).coerceIn(0.0, 1.0)

    /**
     * Truncates toward zero, so a fraction of 0.999 gives 99, not 100.
     */
    val percent: Int
        get() = (displayProgress * 100).toInt()

    /**
     * Reads the unclamped processedCount, so an overshoot still counts as complete.
     */
    val isOrganizingComplete: Boolean
        get() = totalCount > 0 && processedCount >= totalCount
}
