/*
 * Holds face and semantic enhancement counts with running flags; the pending getters derive
 * remaining work from totals and processed counts.
 */
package com.sysatra.feature.common

data class LibraryEnhancementCoverage(
    val faceTotal: Int = 0,
    val faceProcessed: Int = 0,
    val semanticTotal: Int = 0,
    val semanticProcessed: Int = 0,
    val faceRunning: Boolean = false,
    val semanticRunning: Boolean = false
) {
    /**
     * Clamped at zero, so processed 12 over total 10 gives 0, not -2.
     */
    val facePending: Int get() = (faceTotal - faceProcessed).coerceAtLeast(0)

    val semanticPending: Int get() = (semanticTotal - semanticProcessed).coerceAtLeast(0)

    val hasFaceProgress: Boolean get() = faceProcessed > 0

    val hasSemanticProgress: Boolean get() = semanticProcessed > 0
}
