/*
 * Resolves where a timeline jump lands. The target time is cut to its day start and matched
 * against each section's anchor day. When allowed, it falls back to the nearest section. The
 * chosen section is then mapped to a header lazy index.
 */
package com.sysatra.feature.timeline

/**
 * 跳转落点解析，与 UI 无关。
 */
internal object TimelinePhotoJumpLanding {

    /** 目标自然日是否在给定的日期分区里。 */
    fun containsExactDay(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
    ): Boolean {
        if (targetDateMillis <= 0L || sections.isEmpty()) return false
        val target = TimelineDateJumpCalendar.startOfDay(targetDateMillis)
        return sections.any { it.resolvedAnchorDayMillis() == target }
    }

    /**
     * 在给定分区中解析可用的 header lazy index；无可用落点时返回 null。
     *
     * @param allowNearest 是否允许最近日期兜底。
     */
    fun lazyIndex(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
        allowNearest: Boolean,
    ): Int? {
        // Non-positive times or an empty section list give no landing at all.
        if (targetDateMillis <= 0L || sections.isEmpty()) return null
        val target = TimelineDateJumpCalendar.startOfDay(targetDateMillis)
        // The first exact day match wins when sections repeat a day.
        val exactIndex = sections.indexOfFirst { it.resolvedAnchorDayMillis() == target }
        val sectionIndex = when {
            exactIndex >= 0 -> exactIndex
            // The nearest lookup receives the raw time, not the day start, and a null result still
            // ends in null.
            allowNearest -> TimelineDateJumpLanding.nearestSection(targetDateMillis, sections)?.sectionIndex
            else -> null
        } ?: return null
        return TimelineDateJumpLanding.headerLazyIndex(sections, sectionIndex)
    }
}
