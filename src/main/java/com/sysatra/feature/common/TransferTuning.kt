package com.sysatra.feature.common

/** Centralized tuning knobs for transfer orchestration and UI jitter control. */
object TransferTuning {
    /** Auto retries for WorkManager-driven enqueue sync. */
    const val maxWorkManagerAutoRetries: Int = 5

    /** Auto retries before pausing with Stalled. */
    const val maxAutoRetries: Int = 5

    const val stalledTimeoutMs: Long = 60_000L

    const val stalledBackoffBaseMs: Long = 5_000L

    const val stalledBackoffMaxMs: Long = 60_000L

    const val circuitBreakerFailureThreshold: Int = 8

    const val circuitBreakerCooldownMs: Long = 300_000L

    /** Minimum visibility window before transitioning out from Syncing / ambient state. */
    const val ambientMinDurationMs: Long = 2_000L

    /** Only show ambient transfer UI when pending crosses this threshold. */
    const val ambientMinPendingToShow: Int = 3

    /** How long Completed stays visible. */
    const val completedDwellMs: Long = 2_500L

    /** Reconciliation cadence while idle. */
    const val idleReconcileIntervalMs: Long = 60_000L

    /** Whether the ambient transfer UI is enabled. */
    const val ambientUIEnabled: Boolean = true

    /**
     * Stall guard → local retry backoff.
     *
     * Schedule mapping:
     * - attemptIndex<=0 → 5s
     * - attemptIndex=1 → 10s
     * - attemptIndex=2 → 20s
     * - attemptIndex=3 → 40s
     * - attemptIndex>=4 → 60s
     */
    fun stalledBackoffDelayMs(attemptIndex: Int): Long {
        if (attemptIndex <= 0) return stalledBackoffBaseMs
        // At most 5 doublings; each step is also clamped at stalledBackoffMaxMs.
        val n = attemptIndex.coerceAtMost(5)
        // 5s * 2^n, capped at 60s.
        var delay: Long = stalledBackoffBaseMs
        repeat(n) {
            val next = delay * 2L
            // next >= delay catches Long overflow. With the current values the cap is hit first:
            // 5000, 10000, 20000, 40000, then 60000 instead of 80000.
            delay = if (next <= stalledBackoffMaxMs && next >= delay) next else stalledBackoffMaxMs
        }
        return delay.coerceAtMost(stalledBackoffMaxMs)
    }
}
