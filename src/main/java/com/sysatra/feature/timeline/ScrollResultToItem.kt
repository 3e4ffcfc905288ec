/*
 * Animates the result grid to an index. It suspends, so call it from a coroutine.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState

suspend fun scrollResultToItem(resultGridState: LazyGridState, index: Int) {
    resultGridState.animateScrollToItem(index)
}
