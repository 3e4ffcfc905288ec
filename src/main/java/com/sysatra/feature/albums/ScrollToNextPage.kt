/*
 * Animates the pager one page forward from currentPage, suspending until the scroll ends.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToNextPage() {
    animateScrollToPage(currentPage + 1)
}
