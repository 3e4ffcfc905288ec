/*
 * Reacts to library indexing events by asking the geocoding queue to replenish clusters.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.datastore.LibraryIndexBatchEvent
import kotlinx.coroutines.flow.FlowCollector

internal class GeocodingQueueEventCollector(
    private val queue: GeocodingQueue,
) : FlowCollector<LibraryIndexBatchEvent> {
    override suspend fun emit(value: LibraryIndexBatchEvent) {
        // Only a non-empty GPS prefetch batch triggers this; every other event is ignored.
        if (value is LibraryIndexBatchEvent.GpsPrefetched && value.mediaIds.isNotEmpty()) {
            queue.replenishClusters()
        }
    }
}
