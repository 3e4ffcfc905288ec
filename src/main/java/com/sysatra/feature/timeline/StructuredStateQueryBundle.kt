/*
 * Merges two Triples into one QueryBundle by position: the first gives immediate, nearby and
 * nearbyFailed, and the second gives chipId, tokens and exactMediaIds.
 */
package com.sysatra.feature.timeline

private class StructuredStateQueryBundle {
    suspend operator fun invoke(
        input: Triple<String, TimelineSearchNearbyHandoff.Anchor?, Boolean>,
        middle: Triple<String, Set<TimelineSearchFilterToken>, Set<Long>>,
    ): TimelineSearchViewModel.QueryBundle = TimelineSearchViewModel.QueryBundle(
        immediate = input.first,
        nearby = input.second,
        nearbyFailed = input.third,
        chipId = middle.first,
        tokens = middle.second,
        exactMediaIds = middle.third,
    )
}
