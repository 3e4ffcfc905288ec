package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Pure decisions choosing which footprint timeline to show.
 */
object FootprintTimelineSource {

    /**
     * The persisted timeline wins unless it was dirtied or is missing; in
     * that case the rebuilt timeline is used when available, otherwise the
     * persisted one.
     */
    fun select(
        dirty: Boolean,
        persisted: MemoryTimeline?,
        rebuilt: MemoryTimeline?,
    ): MemoryTimeline? = if (dirty || persisted == null) rebuilt ?: persisted else persisted

    /**
     * A timeline cached under a memo epoch is only valid while that epoch is
     * current. Without an epoch or a timeline there is nothing to reuse.
     */
    fun cached(memoEpoch: Int?, timeline: MemoryTimeline?, currentEpoch: Int): MemoryTimeline? {
        // Both values are required. Without an epoch, even a present timeline is not reused.
        if (memoEpoch == null || timeline == null) return null
        // A stale epoch discards the timeline instead of returning it.
        return timeline.takeIf { memoEpoch == currentEpoch }
    }
}
