package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Trims whitespace from each emitted string before passing it downstream. */
class TrimmingCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Whitespace-only input arrives downstream as an empty string; repeats still pass.
        downstream.emit(value.trim())
    }
}
