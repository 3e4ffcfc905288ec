/*
 * Reveals the rail on fast scrolling in either direction, at or above the threshold.
 */
package com.sysatra.feature.timeline

import kotlin.math.abs

object TimeScrubberReveal {
    fun shouldReveal(
        velocityPxPerSec: Float,
        thresholdPxPerSec: Float = TimeScrubberTuning.FAST_SCROLL_PX_PER_SEC,
    ): Boolean = abs(velocityPxPerSec) >= thresholdPxPerSec
}
