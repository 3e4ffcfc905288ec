package com.sysatra.feature.common

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow

/**
 * Whether Coil should hold off on starting a **new** image fetch/decode for a thumbnail.
 *
 * Cached bitmaps always stay visible, and tiles whose cache lookup is still pending are not
 * deferred. Otherwise new loads are skipped while scrolling.
 */
fun shouldDeferCoilThumbnailDecode(
    isScrollActive: Boolean,
    cachedBitmap: Bitmap?,
    isCacheLookupPending: Boolean,
): Boolean = when {
    // A cached bitmap always wins, so a thumbnail already in memory stays visible even mid-scroll.
    cachedBitmap != null -> false
    // A tile still waiting on its cache lookup is not deferred; only a confirmed miss can be held
    // back while scrolling.
    isCacheLookupPending -> false
    else -> isScrollActive
}

@Composable
fun ObserveGridScrollForPerformanceGate(gridState: LazyGridState) {
    LaunchedEffect(gridState) {
        // snapshotFlow first emits this same value, so the first collect never bumps the epoch.
        var wasScrolling = gridState.isScrollInProgress
        GridScrollPerformanceGate.setScrollInteractionActive(wasScrolling)
        try {
            snapshotFlow { gridState.isScrollInProgress }.collect { scrolling ->
                if (wasScrolling && !scrolling) {
                    // Bumps only on a scrolling-to-stopped transition, once per scroll gesture.
                    GridScrollPerformanceGate.bumpThumbnailRefreshEpoch()
                }
                wasScrolling = scrolling
                GridScrollPerformanceGate.setScrollInteractionActive(scrolling)
            }
        } finally {
            // Runs when the effect is cancelled (key change or leaving composition), so the gate
            // is never left stuck active.
            GridScrollPerformanceGate.setScrollInteractionActive(false)
        }
    }
}

@Composable
fun ObserveListScrollForPerformanceGate(listState: LazyListState) {
    // Same lifecycle as the grid observer, driven by a list state.
    LaunchedEffect(listState) {
        var wasScrolling = listState.isScrollInProgress
        GridScrollPerformanceGate.setScrollInteractionActive(wasScrolling)
        try {
            snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                if (wasScrolling && !scrolling) {
                    GridScrollPerformanceGate.bumpThumbnailRefreshEpoch()
                }
                wasScrolling = scrolling
                GridScrollPerformanceGate.setScrollInteractionActive(scrolling)
            }
        } finally {
            GridScrollPerformanceGate.setScrollInteractionActive(false)
        }
    }
}
