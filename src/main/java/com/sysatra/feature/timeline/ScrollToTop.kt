/*
 * Animates the grid back to its first item, at index 0.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
