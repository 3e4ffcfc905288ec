/*
 * Handles each grid build bundle in order: it publishes the core state, then runs heavier indexing
 * after scrolling settles.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.GridScrollPerformanceGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class GridBuildCollector(
    private val vm: TimelineViewModel,
) : FlowCollector<TimelineViewModel.GridBuildBundle> {
    override suspend fun emit(bundle: TimelineViewModel.GridBuildBundle) {
        // Bundles that no longer match the current filter are not published, but their photos are
        // still indexed below.
        if (vm.matchesCurrentFilterSelection(bundle.core)) {
            vm.gridCoreState.value = bundle.core
        }
        // The core is published before this wait, so the grid updates even while scrolling.
        GridScrollPerformanceGate.waitUntilIdle()
        // Materializing runs on the Default dispatcher, off the collector's context.
        withContext(Dispatchers.Default) {
            vm.sceneIndexStore.materialize(bundle.photos)
        }
        vm.photoLocalityIndex.resolveForPhotos(bundle.photos)
    }
}
