package com.sysatra.feature.timeline

/** Converts a persisted raw value, falling back to the default selection. */
fun String.toTimelineChipSelection(): TimelineChipSelection =
    TimelineChipSelection.fromPersistedRaw(this) ?: TimelineChipSelection.Default
