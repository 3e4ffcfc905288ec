/*
 * Builds the discovery search state by forwarding photos, names and the person index to
 * discoveryState, with an empty list as its last argument.
 */
package com.sysatra.feature.timeline

/** 构建发现目录状态。 */
class DiscoveryCatalogBuilder {
    suspend operator fun invoke(
        photos: List<TimelinePhoto>,
        names: Map<Long, String>,
        index: TimelinePersonSearchIndex,
    ): TimelineSearchUiState = discoveryState(photos, names, index, emptyList())
}
