/*
 * Maps model phases to UI decisions and formats byte counts as text.
 */
package com.sysatra.feature.common

import java.util.Locale

/** Helpers for presenting model resource phases: blocked vs retryable, and sizes. */
object ModelResourceStatusCopy {

    /**
     * Only Idle and Ready let the feature proceed; every other phase, including retry waits,
     * blocks it.
     */
    fun blocksFeatureProgress(phase: ModelResourcePhase): Boolean = when (phase) {
        ModelResourcePhase.Idle, ModelResourcePhase.Ready -> false
        else -> true
    }

    fun offersRetry(phase: ModelResourcePhase): Boolean = when (phase) {
        ModelResourcePhase.Unavailable,
        ModelResourcePhase.Corrupt,
        is ModelResourcePhase.InsufficientSpace -> true
        else -> false
    }

    fun size(bytes: Long): String {
        // Zero or negative sizes show a dash; otherwise decimal megabytes are used, so 1,500,000
        // bytes gives "1.5 MB".
        if (bytes <= 0L) return "—"
        val mb = bytes / 1_000_000.0
        return String.format(Locale.US, "%.1f MB", mb)
    }
}
