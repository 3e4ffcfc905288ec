/*
 * True only when the Video chip is selected and sorting by duration.
 */
package com.sysatra.feature.timeline

internal fun shouldUseDurationDesc(
    selection: TimelineChipSelection,
    videoSortOrder: TimelineVideoSortOrder,
): Boolean = selection.selected == TimelineLibraryChip.Video && videoSortOrder.isDurationDesc()
