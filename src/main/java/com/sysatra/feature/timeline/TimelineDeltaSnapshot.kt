package com.sysatra.feature.timeline

/**
 * One combined input of the grid pipeline: the raw filter inputs, the scan meta, the snapshot
 * delta that produced the photos, the hydration flag and the filter-switch retry nonce.
 */
internal data class TimelineDeltaSnapshot(
    val raw: TimelineViewModel.GridBuildInputs,
    val meta: TimelinePipelineMeta,
    val delta: TimelineSnapshotDelta,
    val isFullyHydrated: Boolean,
    val filterSwitchRetryNonce: Long,
)
