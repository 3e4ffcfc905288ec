/*
 * Holds one year for the time scrubber with its anchor day and count.
 */
package com.sysatra.feature.timeline

data class TimeScrubberYear(
    val year: Int,
    val anchorDayMillis: Long,
    val count: Int
)
