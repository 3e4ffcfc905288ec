package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the upstream query text with surrounding whitespace trimmed. */
class TrimmedQueryFlow(private val upstream: Flow<String>) : Flow<String> {
    /**
     * Each collect starts a fresh upstream collection with its own TrimmingCollector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TrimmingCollector(collector))
    }
}
