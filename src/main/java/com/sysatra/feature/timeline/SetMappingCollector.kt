/*
 * Forwards each List emission to the wrapped collector as a Set, dropping repeated strings within
 * that one emission.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

internal class SetMappingCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
