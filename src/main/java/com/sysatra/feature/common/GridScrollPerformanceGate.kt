/*
 * Shares one process-wide scroll flag between Compose scroll observers and image loading. The
 * observers push a grid's or list's isScrollInProgress into the gate, and they bump a refresh
 * epoch each time scrolling stops, so collectors of thumbnailRefreshEpochFlow can react once
 * scrolling ends. Coroutine code can read the flag directly or suspend in waitUntilIdle.
 * shouldDeferCoilThumbnailDecode combines the flag with per-tile cache state.
 */
package com.sysatra.feature.common

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 记录网格滚动交互状态与缩略图刷新轮次。
 */
object GridScrollPerformanceGate {
    /**
     * A volatile copy of the flag, so reads on any thread see the latest write without going
     * through the flow.
     */
    @Volatile
    private var scrollInteractionActive = false

    private val scrollInteractionActiveState = MutableStateFlow(false)

    /** 每次调用 [bumpThumbnailRefreshEpoch] 时 +1。 */
    private val thumbnailRefreshEpochState = MutableStateFlow(0)

    val scrollInteractionActiveFlow: StateFlow<Boolean> =
        scrollInteractionActiveState.asStateFlow()

    val thumbnailRefreshEpochFlow: StateFlow<Int> =
        thumbnailRefreshEpochState.asStateFlow()

    fun isScrollInteractionActive(): Boolean = scrollInteractionActive

    /**
     * Writes both copies; the flag is global, so when several grids or lists are observed, the
     * last writer wins.
     */
    fun setScrollInteractionActive(active: Boolean) {
        scrollInteractionActive = active
        scrollInteractionActiveState.value = active
    }

    /**
     * Always assigns a new value, so the StateFlow emits on every bump even though the number
     * itself carries no meaning.
     */
    fun bumpThumbnailRefreshEpoch() {
        thumbnailRefreshEpochState.value = thumbnailRefreshEpochState.value + 1
    }

    /**
     * Returns once the flag is false or after maxPolls delays. With the defaults, that is at most
     * 200 × 120 ms = 24 s, and the caller is not told which case ended the wait.
     */
    suspend fun waitUntilIdle(pollIntervalMs: Long = 120L, maxPolls: Int = 200) {
        var polls = 0
        while (scrollInteractionActive && polls < maxPolls) {
            delay(pollIntervalMs)
            polls++
        }
    }
}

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
    // Example: scrolling with a null bitmap and no pending lookup gives true; the same tile when
    // not scrolling gives false.
    cachedBitmap != null -> false
    isCacheLookupPending -> false
    else -> isScrollActive
}

@Composable
fun ObserveGridScrollForPerformanceGate(gridState: LazyGridState) {
    LaunchedEffect(gridState) {
        // Seeds the gate before the first emission, so a scroll already in progress when the
        // effect starts counts as active.
        var wasScrolling = gridState.isScrollInProgress
        GridScrollPerformanceGate.setScrollInteractionActive(wasScrolling)
        try {
            snapshotFlow { gridState.isScrollInProgress }.collect { scrolling ->
                if (wasScrolling && !scrolling) {
                    // Only a true→false change bumps the epoch; snapshotFlow drops repeated
                    // values, so one scroll ending bumps it once.
                    GridScrollPerformanceGate.bumpThumbnailRefreshEpoch()
                }
                wasScrolling = scrolling
                GridScrollPerformanceGate.setScrollInteractionActive(scrolling)
            }
        } finally {
            // Runs when the effect is cancelled, either because the state key changed or the
            // composable left composition, so the shared flag is not left stuck at true.
            GridScrollPerformanceGate.setScrollInteractionActive(false)
        }
    }
}

@Composable
fun ObserveListScrollForPerformanceGate(listState: LazyListState) {
    // Same logic as the grid observer, applied to a LazyListState.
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
