/*
 * Pairs a year with the timeline rows that fall in it.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class TimelinePosterYearGroup(
    val year: Int,
    val rows: List<MemoryTimelineAxisRow>,
)
