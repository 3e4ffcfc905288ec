/*
 * Orders timeline photos newest first by date taken.
 */
package com.sysatra.feature.timeline

private class DateTakenDescendingComparator2 : Comparator<TimelinePhoto> {
    override fun compare(left: TimelinePhoto, right: TimelinePhoto): Int =
        compareValues(right.dateTakenMillis, left.dateTakenMillis)
}
