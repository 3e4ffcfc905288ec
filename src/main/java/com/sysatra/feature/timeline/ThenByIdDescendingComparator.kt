/*
 * Adds a tie-break to another photo comparator: when that comparator returns 0, the photo with the
 * larger id sorts first. Example: two photos with equal dates and ids 7 and 3 order 7 before 3.
 */
package com.sysatra.feature.timeline

import kotlin.comparisons.compareValues

internal class ThenByIdDescendingComparator(
    private val previous: Comparator<TimelinePhoto>,
) : Comparator<TimelinePhoto> {
    override fun compare(a: TimelinePhoto, b: TimelinePhoto): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.id, a.id)
    }
}
