/*
 * Jumps the grid to the photo-jump target's lazy index without animation, and only when a target
 * exists.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State

internal suspend fun scrollGridToPhotoJump(
    gridState: LazyGridState,
    photoJumpScrollTarget: State<TimelineDateJumpScrollTarget?>,
) {
    val target = photoJumpScrollTarget.value ?: return
    // scrollToItem moves instantly, unlike the animated date and weak-suggest jumps.
    gridState.scrollToItem(index = target.lazyIndex)
}
