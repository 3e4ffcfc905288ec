/*
 * Holds one titled group of timeline photos, with an optional anchor day.
 */
package com.sysatra.feature.timeline

data class TimelineSection(
    val title: String,
    val photos: List<TimelinePhoto>,
    val anchorDayMillis: Long? = null,
)
