package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether each upstream list is non-empty. */
class NonEmptyFlow(private val upstream: Flow<List<*>>) : Flow<Boolean> {
    /**
     * Flow is covariant, so a Flow of any List type fits here.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NonEmptyCollector(collector))
    }
}
