package com.sysatra.feature.timeline

/**
 * Scrolling wins over scanning: both true gives 350 ms.
 */
fun timelinePhotosDebounceMs(isScanning: Boolean, isScrolling: Boolean): Long = when {
    isScrolling -> 350L   // 滚动中
    isScanning -> 250L    // 扫描中
    else -> 0L            // 静止：即时响应
}
