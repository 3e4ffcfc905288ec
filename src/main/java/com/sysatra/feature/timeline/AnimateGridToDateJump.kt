/*
 * Animates the timeline grid to the lazy index of the current date-jump target, if one is set.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State

internal suspend fun animateGridToDateJump(
    gridState: LazyGridState,
    dateJumpScrollTarget: State<TimelineDateJumpScrollTarget?>,
) {
    // A null target means no jump is pending, so the grid stays where it is.
    val target = dateJumpScrollTarget.value ?: return
    gridState.animateScrollToItem(index = target.lazyIndex)
}
