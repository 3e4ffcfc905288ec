/*
 * Holds per-subfilter counts for the folded pool, each defaulting to zero, and looks up the count
 * for a given subfilter.
 */
package com.sysatra.feature.timeline

data class TimelineFoldedSubfilterCounts(
    val all: Int = 0,
    val screenshots: Int = 0,
    val documentsAndIds: Int = 0,
    val receipts: Int = 0,
    val other: Int = 0,
) {
    /**
     * The when has no else, so each subfilter needs its own case here.
     */
    fun countFor(subfilter: TimelineFoldedSubfilter): Int = when (subfilter) {
        TimelineFoldedSubfilter.All -> all
        TimelineFoldedSubfilter.Screenshots -> screenshots
        TimelineFoldedSubfilter.DocumentsAndIds -> documentsAndIds
        TimelineFoldedSubfilter.Receipts -> receipts
        TimelineFoldedSubfilter.Other -> other
    }
}
