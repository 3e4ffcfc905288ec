package com.sysatra.feature.timeline

/**
 * [TimelineScreen] 右下角「回到顶部」FAB。
 *
 * 这里固定的是“时间轴列表姿态按钮”的参数口径：尺寸、滚动顶部阈值、阴影高度和显示条件。
 * [TimelineScreen] 统一委托给这里的 [TimelineScrollToTop.shouldShow]。
 *
 * 是否远离列表头定义在 [TimelineScrollToTop.isAwayFromTop]：只要首个可见项 index > 0，
 * 或 index 0 已滚过阈值，就视为“已远离列表头”。
 */
internal object TimelineScrollToTop {
    /** 离开顶部的滚动阈值（dp）。 */
    const val AWAY_FROM_TOP_THRESHOLD_DP = 80

    const val SIZE_DP = 44

    const val SHADOW_ELEVATION_DP = 8

    /**
     * 是否远离时间轴列表头：首个可见项 index 已 > 0，或者在 index 0 上已滚过
     * [thresholdPx]，就显示。
     */
    fun isAwayFromTop(
        firstVisibleItemIndex: Int,
        firstVisibleItemScrollOffsetPx: Int,
        thresholdPx: Int,
    ): Boolean {
        if (firstVisibleItemIndex > 0) {
            return true
        }
        // The comparison is strict, so an offset exactly equal to thresholdPx still counts as at
        // the top.
        return firstVisibleItemScrollOffsetPx > thresholdPx
    }

    /**
     * In selection mode the button stays hidden at any scroll position.
     */
    fun shouldShow(
        isAwayFromTop: Boolean,
        isSelectionMode: Boolean,
    ): Boolean = isAwayFromTop && !isSelectionMode
}
