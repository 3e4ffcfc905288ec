/*
 * Mirrors each emitted recent-query list into the owner's recentQueries state, so the latest
 * emission replaces whatever list was there before.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Collects recent query history into state. */
private class RecentQueriesCollector(
    private val owner: TimelineSearchViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        owner.recentQueries.value = value
    }
}
