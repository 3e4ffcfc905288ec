/*
 * Reads the grid's current layout and pairs the highest visible item index with the total item
 * count.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState

internal fun lastVisibleIndexAndTotal(state: LazyGridState): Pair<Int, Int> {
    val layout = state.layoutInfo
    // When no items are visible, as in an empty grid, the index falls back to 0.
    val lastVisible = layout.visibleItemsInfo.maxOfOrNull { it.index } ?: 0
    return lastVisible to layout.totalItemsCount
}
