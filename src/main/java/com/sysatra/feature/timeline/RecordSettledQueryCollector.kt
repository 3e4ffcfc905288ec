package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Records each settled query with the owner. */
private class RecordSettledQueryCollector(private val owner: TimelineSearchViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Every value is forwarded, including empty strings and repeats; nothing is filtered here.
        owner.recordSettledQuery(value)
    }
}
