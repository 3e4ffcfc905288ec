/*
 * Fixed sizes for the timeline top bar: selector padding and text, action touch and icon sizes,
 * and the actions pill.
 */
package com.sysatra.feature.timeline

/** 时间线顶栏几何尺寸（dp）。 */
internal object TimelineTopBarUiSpec {
    const val SELECT_VERTICAL_PADDING_DP = 6
    const val SELECT_HORIZONTAL_PADDING_DP = 8
    const val SELECT_TEXT_SIZE_SP = 13
    /**
     * A 32 touch area around an 18 icon leaves 14 to share between sides.
     */
    const val ACTION_TOUCH_SIZE_DP = 32
    const val ACTION_ICON_SIZE_DP = 18
    const val WEAK_SUGGEST_TOP_PADDING_DP = 6
    const val ACTIONS_PILL_ELEVATION_DP = 1
    const val ACTIONS_PILL_CORNER_RADIUS_DP = 16
    const val ACTIONS_PILL_HORIZONTAL_PADDING_DP = 4
    const val ACTIONS_PILL_VERTICAL_PADDING_DP = 2
}
