/*
 * Converts between rail rows and y positions below a top inset.
 */
package com.sysatra.feature.timeline

import kotlin.math.min

/** 快速滚动轨道几何：兼顾可见刻度和真实点击命中区。 */
object TimeScrubberRailLayout {
    fun pitch(count: Int, heightPx: Float): Float {
        if (count <= 0 || heightPx <= 0f) return TimeScrubberTuning.BASE_PITCH_PX
        // Rows shrink to fit: 50 years in 510 px get a 10 px pitch, while 10 years keep 14.
        return min(TimeScrubberTuning.BASE_PITCH_PX, (heightPx - TimeScrubberTuning.TOP_INSET_PX).coerceAtLeast(0f) / count)
    }

    fun centerY(ordinal: Int, count: Int, heightPx: Float): Float =
        TimeScrubberTuning.TOP_INSET_PX + (ordinal + 0.5f) * pitch(count, heightPx)

    fun ordinal(y: Float, count: Int, heightPx: Float): Int {
        if (count <= 0) return 0
        val rowPitch = pitch(count, heightPx)
        if (rowPitch <= 0f) return 0
        // Truncates and clamps, so y 37 with a pitch of 10 gives row 2, and points past either end
        // map to the end rows.
        return ((y - TimeScrubberTuning.TOP_INSET_PX) / rowPitch).toInt().coerceIn(0, count - 1)
    }
}
