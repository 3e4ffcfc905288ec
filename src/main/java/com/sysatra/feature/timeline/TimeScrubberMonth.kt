/*
 * One month bucket, selectable only with at least one item and an anchor.
 */
package com.sysatra.feature.timeline

data class TimeScrubberMonth(
    val year: Int,
    val month: Int,
    val anchorDayMillis: Long?,
    val count: Int,
) {
    val isSelectable: Boolean
        get() = count > 0 && anchorDayMillis != null
}
