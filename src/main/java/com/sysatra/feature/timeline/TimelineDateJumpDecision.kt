/*
 * Possible outcomes of one date-jump evaluation step.
 */
package com.sysatra.feature.timeline

internal enum class TimelineDateJumpDecision {
    SeekToSection,
    FallbackToNearest,
    KeepWaiting,
    GiveUp,
    Aborted,
}
