package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Maps a list to a boolean "has any" signal. */
class NonEmptyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // An empty list emits false; equal consecutive results are all emitted.
        downstream.emit(value.isNotEmpty())
    }
}
