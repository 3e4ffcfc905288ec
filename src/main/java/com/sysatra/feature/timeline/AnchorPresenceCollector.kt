package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Maps a nullable search-nearby anchor to a boolean "present" signal. */
class AnchorPresenceCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<TimelineSearchNearbyHandoff.Anchor?> {
    override suspend fun emit(value: TimelineSearchNearbyHandoff.Anchor?) {
        // Only null counts as absent; any non-null anchor maps to true.
        downstream.emit(value != null)
    }
}
