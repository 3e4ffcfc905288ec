/*
 * Runs block on the handler once schedule() calls stop for debounceMs, and each call cancels the
 * pending post and restarts the delay.
 */
package com.sysatra.feature.shared

import android.os.Handler
import android.os.SystemClock

/** Single-slot debounced runnable; reschedule resets the delay. */
class DebouncedRunnable(
    private val handler: Handler,
    private val debounceMs: Long,
    private val block: () -> Unit,
) : Runnable {
    @Volatile
    private var lastPostAt = 0L

    fun schedule() {
        lastPostAt = SystemClock.uptimeMillis()
        handler.removeCallbacks(this)
        handler.postDelayed(this, debounceMs)
    }

    override fun run() {
        // Drops a run that lands more than 5 ms before debounceMs has passed since the latest
        // schedule().
        if (SystemClock.uptimeMillis() - lastPostAt < debounceMs - 5L) return
        block()
    }
}
