/*
 * Holds one capability's display state and derives a 0–1 progress fraction when its counts allow
 * it.
 */
package com.sysatra.feature.common

import kotlin.ranges.coerceIn

/** Capability row: stage, phase and optional progress counts. */
data class LibraryCapabilityRow(
    val stage: LibraryCapabilityStage,
    val phase: LibraryCapabilityPhase,
    val processed: Int? = null,
    val total: Int? = null,
    val isPrimary: Boolean = false,
    val showsProgress: Boolean = false,
    val isRunning: Boolean = false,
) {
    val fraction: Double?
        get() {
            if (stage == LibraryCapabilityStage.ResolvingCities) return null
            val p = processed ?: return null
            val t = total ?: return null
            if (t <= 0) return null
            // A Waiting row whose processed has reached total gets no fraction; otherwise p 150 of
            // t 100 clamps to 1.0.
            if (phase == LibraryCapabilityPhase.Waiting && p >= t) return null
            return (p.toDouble() / t).coerceIn(0.0, 1.0)
        }
}
