package com.sysatra.feature.common

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Sync-layer circuit breaker.
 *
 * - Transient failures accumulate here.
 * - When threshold reached, enter OPEN cooldown.
 * - On success, reset.
 */
object TransferSyncCircuitBreaker {
    private const val TAG = "TransferSyncGate"

    private val consecutiveFailures = AtomicInteger(0)
    private val openUntilEpochMs = AtomicLong(0L) // 0 = closed

    fun isOpen(nowMs: Long = System.currentTimeMillis()): Boolean {
        val until = openUntilEpochMs.get()
        if (until <= 0L) return false
        if (nowMs >= until) {
            // Cooldown elapsed -> close and reset the failure count.
            openUntilEpochMs.compareAndSet(until, 0L)
            consecutiveFailures.set(0)
            return false
        }
        return true
    }

    fun recordSuccess() {
        consecutiveFailures.set(0)
        openUntilEpochMs.set(0L)
    }

    /**
     * Returns true if we just escalated to OPEN in this call.
     */
    fun recordTransientFailure(nowMs: Long = System.currentTimeMillis()): Boolean {
        val n = consecutiveFailures.incrementAndGet()
        // With threshold 8 and cooldown 300000 ms, the eighth straight failure at time t opens the
        // breaker until t + 300000.
        if (n >= TransferTuning.circuitBreakerFailureThreshold) {
            openUntilEpochMs.set(nowMs + TransferTuning.circuitBreakerCooldownMs)
            // Count restarts, so reopening after cooldown takes another full threshold of
            // failures.
            consecutiveFailures.set(0)
            // Logging failures are swallowed so they never stop the breaker from opening.
            runCatching {
                Log.w(
                    TAG,
                    "OPEN cooldownMs=${TransferTuning.circuitBreakerCooldownMs} threshold=${TransferTuning.circuitBreakerFailureThreshold}",
                )
            }
            return true
        }
        return false
    }

    /** Explicit reset, e.g. on user-triggered retry. */
    fun reset() {
        consecutiveFailures.set(0)
        openUntilEpochMs.set(0L)
    }
}
