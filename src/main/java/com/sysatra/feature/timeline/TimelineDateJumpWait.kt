/*
 * Holds compile-time wait limits; 120 attempts of 250 ms add up to exactly 30,000 ms.
 */
package com.sysatra.feature.timeline

internal object TimelineDateJumpWait {
    const val WAIT_INTERVAL_MS = 250L
    const val MAX_WAIT_ATTEMPTS = 120
    const val MAX_WAIT_MS = 30_000L
    const val MIN_ATTEMPTS_BEFORE_FALLBACK = 8
}
