/*
 * Maps a flow of UI states to a flow of their record lists; each collection collects the source
 * again through TimelineSearchResultRecordsCollector.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<TimelineSearchUiState>.searchResultRecords(): Flow<List<TimelinePhoto>> {
    val source = this
    return object : Flow<List<TimelinePhoto>> {
        override suspend fun collect(collector: FlowCollector<List<TimelinePhoto>>) {
            source.collect(TimelineSearchResultRecordsCollector(collector))
        }
    }
}
