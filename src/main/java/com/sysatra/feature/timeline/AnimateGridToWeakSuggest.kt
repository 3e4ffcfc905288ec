/*
 * Animates the grid to the weak-suggest target's lazy index, reusing the date-jump target type.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State

internal suspend fun animateGridToWeakSuggest(
    gridState: LazyGridState,
    weakSuggestScrollTarget: State<TimelineDateJumpScrollTarget?>,
) {
    // Nothing happens while the target is null.
    val target = weakSuggestScrollTarget.value ?: return
    gridState.animateScrollToItem(index = target.lazyIndex)
}
