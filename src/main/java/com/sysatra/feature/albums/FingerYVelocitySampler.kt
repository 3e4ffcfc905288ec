/*
 * Estimates vertical finger speed: add keeps recent timestamped y samples, and velocityY returns
 * the slope from the oldest to the newest kept sample, per second.
 */
package com.sysatra.feature.albums

internal class FingerYVelocitySampler {
    private data class Sample(val timeMillis: Long, val y: Float)

    private val samples = ArrayDeque<Sample>()

    fun add(timeMillis: Long, y: Float) {
        samples.lastOrNull()?.let { last ->
            if (last.timeMillis == timeMillis) samples.removeLast()
        }
        samples.addLast(Sample(timeMillis, y))
        val cutoff = timeMillis - WindowMillis
        /**
         * At least two samples survive trimming, so a long pause still leaves a span to measure.
         */
        while (samples.size > 2 && samples.first().timeMillis < cutoff) {
            samples.removeFirst()
        }
    }

    fun velocityY(): Float {
        val first = samples.firstOrNull() ?: return 0f
        val last = samples.last()
        // Clamped so a single sample yields 0; e.g. 30 over 20 ms gives 1500.
        val elapsedMillis = (last.timeMillis - first.timeMillis).coerceAtLeast(1L)
        return ((last.y - first.y) / elapsedMillis) * 1000f
    }

    private companion object {
        const val WindowMillis = 100L
    }
}
