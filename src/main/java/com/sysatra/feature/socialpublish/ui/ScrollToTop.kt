/*
 * Suspends while it animates the given scroll state back to offset 0.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.ScrollState

private suspend fun scrollToTop(state: ScrollState) {
    state.animateScrollTo(0)
}
