/*
 * Trims each upstream value and forwards it to the wrapped collector.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** trim 搜索查询。 */
class SearchQueryTrimCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit non-null Strings, or this cast throws.
        collector.emit((value as String).trim())
    }
}
