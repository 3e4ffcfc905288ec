/*
 * Holds chip selection, per-chip counts, count visibility and video sort order for one bar.
 */
package com.sysatra.feature.timeline

data class TimelineLibraryChipBarState(
    val selection: TimelineChipSelection,
    val counts: TimelineLibraryChipCounts,
    val showCounts: Boolean = true,
    val videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
)
