package com.sysatra.feature.socialpublish.memoir.domain

// Poster flow order is chronological ascending (earliest first).
// The on-screen timeline order is newest first.
object TimelinePosterRowOrdering {
    /** Ascending by start date, then id. */
    fun chronologicalAscending(rows: List<MemoryTimelineAxisRow>): List<MemoryTimelineAxisRow> {
        // Ties on start date break by id, compared as strings, so "10" sorts before "9".
        return rows.sortedWith { a, b ->
            if (a.startDateMillis != b.startDateMillis) {
                a.startDateMillis.compareTo(b.startDateMillis)
            } else {
                a.id.compareTo(b.id)
            }
        }
    }

    /** On-screen timeline order: descending by start date, then end date, then ascending id. */
    fun matchingTimelineDisplay(rows: List<MemoryTimelineAxisRow>): List<MemoryTimelineAxisRow> {
        // This is not the reverse of chronologicalAscending: end date breaks ties here, and ids
        // stay ascending in both orders.
        return rows.sortedWith { a, b ->
            if (a.startDateMillis != b.startDateMillis) {
                b.startDateMillis.compareTo(a.startDateMillis)
            } else if (a.endDateMillis != b.endDateMillis) {
                b.endDateMillis.compareTo(a.endDateMillis)
            } else {
                a.id.compareTo(b.id)
            }
        }
    }
}
