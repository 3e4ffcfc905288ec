/*
 * Packs the photo list, chip selection, sort order and questionable-first flag into one
 * GridBuildInputs value.
 */
package com.sysatra.feature.timeline

internal fun combineGridBuildInputs(
    photos: List<TimelinePhoto>,
    chips: TimelineChipSelection,
    sort: TimelineVideoSortOrder,
    questionableFirst: Boolean,
) = TimelineViewModel.GridBuildInputs(photos, chips, sort, questionableFirst)
