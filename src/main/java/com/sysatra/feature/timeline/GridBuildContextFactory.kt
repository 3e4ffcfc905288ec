package com.sysatra.feature.timeline

// deleteInFlightEpoch is taken as an input but not stored in the context.
internal fun combineGridBuildContext(
    inputs: TimelineViewModel.GridBuildInputs,
    selectionMode: Boolean,
    sceneDelta: TimelineSnapshotDelta,
    finalizeInFlight: Boolean,
    deleteInFlightEpoch: Long,
) = TimelineViewModel.GridBuildContext(inputs, selectionMode, sceneDelta, finalizeInFlight)
