/*
 * Clears pending transition overlays once the emitted UI state has caught up with them.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

internal class FilterTransitionCollector(
    private val vm: TimelineViewModel,
) : FlowCollector<TimelineUiState> {
    override suspend fun emit(value: TimelineUiState) {
        val ft = vm.filterTransitionUi.value
        // The filter transition clears only when both the new state and the pending transition
        // match the current filter and their grids agree.
        if (ft != null
            && vm.matchesCurrentFilterSelection(value)
            && vm.matchesCurrentFilterSelection(ft)
            && vm.matchesFilterTransitionGrid(current = value, next = ft)
        ) {
            vm.filterTransitionUi.value = null
        }
        // This return skips only the scene overlay check. The filter check above has already run.
        val overlay = vm.scenePatchOverlay.value ?: return
        if (value.matchesSceneMutationGrid(overlay)) {
            vm.scenePatchOverlay.value = null
        }
    }
}
