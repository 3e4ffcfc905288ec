package com.sysatra.feature.timeline

/**
 * 大图查看器关闭拖拽的调参常量。
 */
object PhotoViewerDismissDrag {
    /** 方向锁定前需达到的滑动距离。 */
    const val DIRECTION_LOCK_DISTANCE = 28f
    /** 纵轴位移相对横轴需至少此倍数才进入关闭模式 */
    const val VERTICAL_AXIS_RATIO = 2f

    /** 橡皮筋阻尼的锚点位移。 */
    const val RUBBER_BAND_ANCHOR = 140f
    /** 橡皮筋阻尼系数。 */
    const val RUBBER_BAND_FACTOR = 0.45f

    /** 触发关闭的位移阈值。 */
    const val DISMISS_THRESHOLD = 120f
    /** 触发关闭的预测位移阈值。 */
    const val DISMISS_PREDICTED_THRESHOLD = 320f

    /**
     * Log tag. Its value names the pager, not this constants object.
     */
    const val TAG = "PhotoViewerPager"
}
