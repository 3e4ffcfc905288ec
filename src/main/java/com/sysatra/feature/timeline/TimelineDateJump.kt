package com.sysatra.feature.timeline

/** Start-of-day millis for a timeline section: its anchor day, else its first photo's date. */
internal fun TimelineSection.resolvedAnchorDayMillis(): Long? {
    anchorDayMillis?.let { return TimelineDateJumpCalendar.startOfDay(it) }
    // With no anchor and no photos this returns null, so callers skip the section.
    val first = photos.firstOrNull() ?: return null
    return TimelineDateJumpCalendar.startOfDay(first.dateTakenMillis)
}
