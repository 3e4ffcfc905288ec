package com.sysatra.feature.timeline

private class DateTakenDescendingComparator : Comparator<TimelinePhoto> {
    /**
     * Arguments are swapped so the newest comes first; equal timestamps compare as 0.
     */
    override fun compare(left: TimelinePhoto, right: TimelinePhoto): Int =
        compareValues(right.dateTakenMillis, left.dateTakenMillis)
}
