/*
 * Forwards each emitted UI state's result records downstream, sending an empty list when result is
 * null.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

class TimelineSearchResultRecordsCollector<T>(
    private val collector: FlowCollector<List<TimelinePhoto>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as TimelineSearchUiState
        collector.emit(state.result?.records ?: emptyList())
    }
}
