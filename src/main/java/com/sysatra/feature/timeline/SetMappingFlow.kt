/*
 * Wraps a List flow so that every collection of it sees each list as a set. Collecting subscribes
 * to the source through a SetMappingCollector, with no buffering or caching in between.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetMappingFlow(
    private val source: Flow<List<String>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(SetMappingCollector(collector))
    }
}
