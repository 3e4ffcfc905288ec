/*
 * Adapts a nullable anchor stream into booleans by wrapping each caller's collector in an
 * AnchorPresenceCollector, so a null anchor surfaces as false.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether a search-nearby anchor is present. */
class AnchorPresenceFlow(
    private val upstream: Flow<TimelineSearchNearbyHandoff.Anchor?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AnchorPresenceCollector(collector))
    }
}
