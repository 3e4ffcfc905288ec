/*
 * Sorts photos by userHiddenAtMillis, latest first. A null time counts as 0, so photos that were
 * never hidden sort after every hidden one with a positive timestamp.
 */
package com.sysatra.feature.timeline

import kotlin.comparisons.compareValues

internal class HiddenAtDescendingComparator : Comparator<TimelinePhoto> {
    override fun compare(a: TimelinePhoto, b: TimelinePhoto): Int =
        compareValues(
            b.userHiddenAtMillis ?: 0L,
            a.userHiddenAtMillis ?: 0L,
        )
}
