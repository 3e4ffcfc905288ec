package com.sysatra.feature.timeline

/**
 * 日期跳转锚点。
 *
 * - [sectionIndex]：选定日所在 section 下标。
 * - [anchorDayMillis]：选定日 `startOfDay` 毫秒。
 */
data class TimelineDateJumpAnchor(
    val sectionIndex: Int,
    val anchorDayMillis: Long,
)
