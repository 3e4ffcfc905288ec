/*
 * Decides what a date jump should do next for a given attempt count, and finds the section for the
 * target month. evaluate checks intent validity first, then looks for a loaded section in the
 * target month, and only then weighs scan idleness against the attempt limits.
 */
package com.sysatra.feature.timeline

internal object TimelineDateJumpEvaluator {

    fun evaluate(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
        isTargetedScanIdle: Boolean,
        hasPhotosInTargetMonth: Boolean,
        attempt: Int,
        maxWaitAttempts: Int,
        minAttemptsBeforeFallback: Int,
        intentIsValid: Boolean,
    ): TimelineDateJumpDecision {
        // An invalid intent wins over every other input.
        if (!intentIsValid) return TimelineDateJumpDecision.Aborted
        if (targetMonthSection(targetDateMillis, sections) != null) {
            return TimelineDateJumpDecision.SeekToSection
        }
        // With the scan idle and at least minAttemptsBeforeFallback attempts made, a month known
        // to have photos keeps waiting until maxWaitAttempts, and other months fall back to the
        // nearest section; e.g. min=2, max=5: attempt 3 waits, attempt 5 gives up.
        if (isTargetedScanIdle && attempt >= minAttemptsBeforeFallback) {
            if (hasPhotosInTargetMonth) {
                return if (attempt >= maxWaitAttempts) {
                    TimelineDateJumpDecision.GiveUp
                } else {
                    TimelineDateJumpDecision.KeepWaiting
                }
            }
            return TimelineDateJumpDecision.FallbackToNearest
        }
        // Scan busy or too few attempts: give up only at maxWaitAttempts.
        if (attempt >= maxWaitAttempts) {
            return TimelineDateJumpDecision.GiveUp
        }
        return TimelineDateJumpDecision.KeepWaiting
    }

    fun targetSection(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
    ): TimelineDateJumpAnchor? {
        val inMonth = sections.mapIndexedNotNull { index, section ->
            val anchor = section.resolvedAnchorDayMillis() ?: return@mapIndexedNotNull null
            if (!TimelineDateJumpCalendar.isInMonth(anchor, targetDateMillis)) {
                return@mapIndexedNotNull null
            }
            TimelineDateJumpAnchor(sectionIndex = index, anchorDayMillis = anchor)
        }
        // Picks the in-month section nearest the target day, with ties going to newer anchors.
        if (inMonth.isEmpty()) return null
        return TimelineDateJumpLanding.nearestAmong(targetDateMillis, inMonth)
    }

    fun targetMonthSection(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
    ): TimelineDateJumpAnchor? {
        // Returns the first section in list order whose anchor falls in the target month, ignoring
        // the day.
        sections.forEachIndexed { index, section ->
            val anchor = section.resolvedAnchorDayMillis() ?: return@forEachIndexed
            if (TimelineDateJumpCalendar.isInMonth(anchor, targetDateMillis)) {
                return TimelineDateJumpAnchor(sectionIndex = index, anchorDayMillis = anchor)
            }
        }
        return null
    }
}
