package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each built bundle to [downstream] and drops the nulls of builds that were skipped.
 */
internal class GridBuildNotNullCollector(
    private val downstream: FlowCollector<TimelineViewModel.GridBuildBundle>,
    private val model: TimelineViewModel,
) : FlowCollector<TimelineViewModel.GridBuildBundle?> {
    override suspend fun emit(value: TimelineViewModel.GridBuildBundle?) {
        value?.let { downstream.emit(it) }
    }
}
