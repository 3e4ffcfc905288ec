/*
 * Sets the timing of the grouping progress bar. Its three breakpoints pair with two durations (3 s
 * and 20 s), so the last stage starts at 0.85 and uses the 60 s time constant, with the cap at
 * 0.96.
 */
package com.sysatra.feature.socialpublish.ui

/** 分组进度条节奏：阶段断点与渐近上限。 */
internal object LongformGroupingProgressSpec {
    /** 各阶段起始进度断点。 */
    val STAGE_PROGRESS_BREAKPOINTS = floatArrayOf(0f, 0.25f, 0.85f)

    /** 各阶段预估耗时（毫秒）。 */
    val STAGE_DURATIONS_MS = longArrayOf(3_000L, 20_000L)

    /** 最后阶段逼近上限的渐近时间常数。 */
    const val FINAL_STAGE_TIME_CONSTANT_MS = 60_000f

    const val PROGRESS_CAP = 0.96f
    const val TICK_INTERVAL_MS = 200L
    const val STAGE_TRANSITION_MS = 300

    const val ICON_PULSE_PERIOD_MS = 1_200
    const val ICON_PULSE_MIN_ALPHA = 0.35f

    const val SCRIM_ALPHA = 0.45f
}
