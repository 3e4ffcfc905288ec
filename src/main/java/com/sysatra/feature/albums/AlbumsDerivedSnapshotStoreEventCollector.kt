/*
 * Routes each library index batch event to the store's matching handler, ignoring GPS prefetch
 * events. The store handlers only launch work, so emit returns quickly.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.LibraryIndexBatchEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AlbumsDerivedSnapshotStoreEventCollector(
    private val store: AlbumsDerivedSnapshotStore,
) : FlowCollector<LibraryIndexBatchEvent> {
    override suspend fun emit(value: LibraryIndexBatchEvent) {
        when (value) {
            is LibraryIndexBatchEvent.BatchSaved -> store.onIndexBatchSaved(value.mediaIds)
            is LibraryIndexBatchEvent.PostprocessBatch -> store.onPostprocessBatch(value.mediaIds)
            is LibraryIndexBatchEvent.GpsPrefetched -> Unit
        }
    }
}
