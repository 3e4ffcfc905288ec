/*
 * Forwards each emitted photo list unchanged to the view model's snapshot store.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

private class SnapshotIngestCollector(
    private val vm: TimelineViewModel,
) : FlowCollector<List<TimelinePhoto>> {
    override suspend fun emit(value: List<TimelinePhoto>) {
        vm.snapshotStore.ingest(value)
    }
}
