/*
 * Presents the untyped source as a Flow<String>, trimming each value through
 * SearchQueryTrimCollector.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 搜索查询 trim 流。 */
class SearchQueryTrimFlow(
    private val source: Flow<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a new collection of source.
        source.collect(SearchQueryTrimCollector(collector))
    }
}
