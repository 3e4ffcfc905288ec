/*
 * Watches the grid layout and feeds each (last visible, total) pair to PrefetchTailCollector,
 * which decides on tail prefetching.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun watchGridForPrefetch(
    gridState: LazyGridState,
    viewModel: TimelineViewModel,
    uiState: State<TimelineUiState>,
) {
    // snapshotFlow emits only when the pair changes, and collecting suspends until the caller's
    // coroutine is cancelled.
    snapshotFlow { lastVisibleIndexAndTotal(gridState) }
        .collect(PrefetchTailCollector(viewModel, uiState))
}
