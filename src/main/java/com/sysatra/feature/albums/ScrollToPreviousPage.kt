/*
 * Animates the pager one page back from currentPage, suspending until the scroll ends.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToPreviousPage() {
    animateScrollToPage(currentPage - 1)
}
