/*
 * Animates the grid to bring the item at the given index into view.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollToIndex(
    gridState: LazyGridState,
    index: Int,
) {
    gridState.animateScrollToItem(index = index)
}
