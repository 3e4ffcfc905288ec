/*
 * Suspends while the pager animates its scroll to the given page.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.pager.PagerState

private suspend fun animatePagerToIndex(state: PagerState, index: Int) {
    state.animateScrollToPage(index)
}
