package com.sysatra.feature.wishlist

import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceAtLeast

/** Recent finger samples → a short-window velocity for a 1:1 grab throw. Samples older than
 * 100ms are dropped (at least two are kept), and the velocity is taken between the oldest and
 * newest kept samples. */
internal class FingerVelocitySampler {
    private data class Sample(val timeMillis: Long, val x: Float, val y: Float)
    private val samples = ArrayDeque<Sample>()

    fun add(timeMillis: Long, x: Float, y: Float) {
        // A sample with the same timestamp as the last one replaces it.
        if (samples.lastOrNull()?.timeMillis == timeMillis) samples.removeLast()
        samples.addLast(Sample(timeMillis, x, y))
        val cutoffMillis = timeMillis - WINDOW_MILLIS
        /**
         * Checking size > 2 keeps two samples even when both are stale, so a pause before release
         * still yields a velocity.
         */
        while (samples.size > 2 && samples.first().timeMillis < cutoffMillis) {
            samples.removeFirst()
        }
    }

    fun velocityX(): Float = velocity { it.x }

    fun velocityY(): Float = velocity { it.y }

    private fun velocity(axis: (Sample) -> Float): Float {
        val first = samples.firstOrNull() ?: return 0f
        val last = samples.last()
        // With one sample, first equals last; the 1ms floor avoids dividing by zero and gives 0.
        val elapsedMillis = (last.timeMillis - first.timeMillis).coerceAtLeast(1L)
        // For example, x moving 30px over 60ms gives 30 / 60 * 1000 = 500px per second.
        return (axis(last) - axis(first)) / elapsedMillis * 1_000f
    }

    private companion object {
        const val WINDOW_MILLIS = 100L
    }
}
