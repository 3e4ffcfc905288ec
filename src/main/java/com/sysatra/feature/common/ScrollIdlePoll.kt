package com.sysatra.feature.common

/**
 * Polling budget (~24 s) used while waiting for scrolling to become idle.
 */
internal object ScrollIdlePoll {
    /**
     * 200 polls at 120 ms apart gives 24,000 ms, the ~24 s budget.
     */
    const val maxPolls = 200
    const val intervalMs = 120L
}
