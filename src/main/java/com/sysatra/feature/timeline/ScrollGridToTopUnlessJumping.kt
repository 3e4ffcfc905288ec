/*
 * Resets the grid to its first item unless a photo jump or weak-suggest selection is in progress.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToTopUnlessJumping(
    viewModel: TimelineViewModel,
    gridState: LazyGridState,
) {
    // Returning early leaves the grid position to whichever jump flow is active.
    if (viewModel.isPhotoJumpActive() || viewModel.isWeakSuggestSelectionActive()) {
        return
    }
    gridState.scrollToItem(index = 0)
}
