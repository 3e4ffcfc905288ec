/*
 * Shared gesture and geometry constants, in milliseconds and pixels.
 */
package com.sysatra.feature.timeline

object TimeScrubberTuning {
    /** 按压反馈需早于长按确认。 */
    const val PRESS_FEED_FORWARD_MS = 130L
    /**
     * Must exceed PRESS_FEED_FORWARD_MS, or Pressing never shows before Preview.
     */
    const val LONG_PRESS_MS = 400L
    const val MOVEMENT_TOLERANCE_PX = 12f
    const val SWIPE_ENGAGE_PX = 20f
    /**
     * Larger than PANEL_COLLAPSE_PX, which gives the Months switch a dead band.
     */
    const val PANEL_EXPAND_PX = 28f
    const val PANEL_COLLAPSE_PX = 16f
    const val BASE_PITCH_PX = 14f
    const val TOP_INSET_PX = 10f
    const val TOUCH_TARGET_PX = 60f
    const val SELECTION_HIT_ZONE_PX = 16f
    const val FADE_OUT_MS = 1_800L
    const val FAST_SCROLL_PX_PER_SEC = 2_200f
    const val DASH_LENGTH_PX = 11f
}
