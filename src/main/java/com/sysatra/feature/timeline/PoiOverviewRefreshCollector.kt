/*
 * Triggers the view model's POI overview refresh whenever a photos-and-names pair arrives.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** 在 pool/names 变化后刷新 POI overview。 */
class PoiOverviewRefreshCollector(
    private val viewModel: TimelineSearchViewModel,
) : FlowCollector<Pair<List<TimelinePhoto>, Map<Long, String>>> {
    override suspend fun emit(value: Pair<List<TimelinePhoto>, Map<Long, String>>) {
        // The pair's contents are ignored, and only the emission itself matters.
        viewModel.refreshPoiOverview()
    }
}
