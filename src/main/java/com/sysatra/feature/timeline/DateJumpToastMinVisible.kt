package com.sysatra.feature.timeline

/**
 * Minimum-display gate for the date-jump progress toast: once the toast has been shown for at least
 * [DURATION_MS], it can be cleared right away; otherwise the remaining time is returned.
 */
object DateJumpToastMinVisible {
    /** Minimum on-screen time. */
    const val DURATION_MS = 600L

    /** Remaining display time the current completion should wait (0 = clear immediately). */
    fun remaining(shownAtMillis: Long, nowMillis: Long): Long =
        (DURATION_MS - (nowMillis - shownAtMillis)).coerceAtLeast(0L)
}
