package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class TimelineViewModel : ViewModel() {

    private val chipSelection =
        MutableStateFlow(TimelineChipSelection())

    private val videoSortOrder =
        MutableStateFlow(TimelineVideoSortOrder.NEWEST_FIRST)

    /**
     * Kept hot for 5 seconds after the last collector stops, so a quick resubscribe, such as after
     * a configuration change, reuses the current value. Until the repository emits, screenshots
     * are treated as not hidden.
     */
    private val alwaysHideScreenshots: StateFlow<Boolean> =
        repository.observeAlwaysHideScreenshots().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = false,
        )

    /**
     * Typed as StateFlow, so it cannot be reassigned here. overflowMorePaginations is read from
     * the repository only once, when the view model is created.
     */
    private val selection: StateFlow<TimelineSelectionState> =
        MutableStateFlow(
            TimelineSelectionState(
                overflowMorePaginations = repository.overflowMorePaginationsOnStart(),
            ),
        )

    private data class GridBuildInputs(
        val photos: List<TimelinePhoto>,
        val chipSelection: TimelineChipSelection,
        val videoSortOrder: TimelineVideoSortOrder,
        val alwaysHideScreenshots: Boolean,
    )

    private data class GridBuildContext(
        val inputs: GridBuildInputs,
        val stableChipCountsDuringScan: Boolean,
        val delta: TimelineSnapshotDelta,
        val isFullyHydrated: Boolean,
    )

    private data class UiBuildContext(
        val localities: Map<Long, String>,
        val isFullyHydrated: Boolean,
        val isTailHydrating: Boolean,
    )

    private data class UiBuildInputs(
        val bundle: GridBuildBundle,
        val context: UiBuildContext,
        val isScrolling: Boolean,
    )
}
