/*
 * Orders timeline photos newest first by dateTakenMillis. Equal timestamps compare as 0, which
 * leaves ties to a wrapping comparator or to a stable sort.
 */
package com.sysatra.feature.timeline

import kotlin.comparisons.compareValues

internal class DateTakenDescendingComparator : Comparator<TimelinePhoto> {
    override fun compare(a: TimelinePhoto, b: TimelinePhoto): Int =
        compareValues(b.dateTakenMillis, a.dateTakenMillis)
}
