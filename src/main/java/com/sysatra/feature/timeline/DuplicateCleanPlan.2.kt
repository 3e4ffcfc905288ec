package com.sysatra.feature.timeline

/** Bundles the chip selection, the photos and the key set into one triple. */
internal suspend fun duplicateCleanPlan(
    selection: TimelineChipSelection,
    pinnedIds: List<TimelinePhoto>,
    afterReview: Set<String>,
): Triple<TimelineChipSelection, List<TimelinePhoto>, Set<String>> = Triple(selection, pinnedIds, afterReview)
