/*
 * Packs the immediate query, optional nearby anchor and nearby-failure flag into one Triple,
 * unchanged and in that order.
 */
package com.sysatra.feature.timeline

private class StructuredStateAnchor {
    suspend operator fun invoke(
        immediate: String,
        nearby: TimelineSearchNearbyHandoff.Anchor?,
        nearbyFailed: Boolean,
    ): Triple<String, TimelineSearchNearbyHandoff.Anchor?, Boolean> =
        Triple(immediate, nearby, nearbyFailed)
}
