/*
 * Drives thumbnail prefetching for a lazy photo grid from its scroll state. One effect warms up
 * the head of the list when the items, cell size, columns or owner change. A second effect watches
 * the grid's visible items, first visible index and scroll flag. From these it derives a speed and
 * a direction, then hands the visible window to ThumbnailPrefetchController.updateWindow. Both
 * effects restart when their keys change, which also resets the second effect's sampling state.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.abs

@Composable
fun ObserveGridThumbnailPrefetch(
    gridState: LazyGridState,
    items: List<ThumbnailPrefetchItem>,
    cellSizePx: Int = rememberPhotoGridCellSizePx(),
    columns: Int = 3,
    contentMode: PhotoThumbnailContentMode = PhotoThumbnailContentMode.Fill,
    owner: String = "photo-grid",
    warmupOnFirstLoad: Boolean = true
) {
    val context = LocalContext.current

    LaunchedEffect(items, cellSizePx, columns, owner) {
        // The warmup owner gets a "-warmup" suffix, so its work is tagged apart from the
        // scroll-driven window.
        if (warmupOnFirstLoad && items.isNotEmpty()) {
            ThumbnailPrefetchController.warmupHead(
                context = context,
                items = items,
                cellSizePx = cellSizePx,
                contentMode = contentMode,
                owner = "$owner-warmup"
            )
        }
    }

    LaunchedEffect(gridState, items, cellSizePx, columns, owner) {
        if (items.isEmpty()) return@LaunchedEffect

        // Maps each item id to its list position, so that grid keys can be turned into item
        // indices.
        val photoKeyToIndex = items.mapIndexed { index, item -> item.id to index }.toMap()
        // The values -1 and 0 mean there is no previous sample yet, so the first emission reports
        // speed 0 and direction 0.
        var lastFirstVisibleIndex = -1
        var lastSampleNanos = 0L

        // The flow emits only when the visible set, the first index or the scroll flag actually
        // changes.
        snapshotFlow {
            Triple(
                gridState.layoutInfo.visibleItemsInfo
                    .mapNotNull { item -> (item.key as? Long)?.let(photoKeyToIndex::get) }
                    .toSet(),
                gridState.firstVisibleItemIndex,
                gridState.isScrollInProgress
            )
        }
            .distinctUntilChanged()
            .collect { (visibleIndices, firstVisibleIndex, isScrollInProgress) ->
                if (visibleIndices.isEmpty()) return@collect

                val sampleNanos = System.nanoTime()
                val deltaSeconds = (sampleNanos - lastSampleNanos) / 1_000_000_000f
                // Example: if the first visible index goes from 10 to 16 over 0.5 s, the speed is
                // 6 / 0.5 = 12 indices per second and the direction is +6.
                val rowScrollSpeed = when {
                    lastFirstVisibleIndex < 0 || lastSampleNanos <= 0L || deltaSeconds <= 0f -> 0f
                    else -> abs(firstVisibleIndex - lastFirstVisibleIndex) / deltaSeconds
                }
                val scrollDirection = if (lastFirstVisibleIndex >= 0) {
                    firstVisibleIndex - lastFirstVisibleIndex
                } else {
                    0
                }

                lastFirstVisibleIndex = firstVisibleIndex
                lastSampleNanos = sampleNanos

                ThumbnailPrefetchController.updateWindow(
                    context = context,
                    items = items,
                    visibleIndices = visibleIndices,
                    cellSizePx = cellSizePx,
                    columns = columns,
                    contentMode = contentMode,
                    owner = owner,
                    // While scrolling without a measured index change, assume a fixed speed.
                    scrollVelocityIndicesPerSecond = if (isScrollInProgress && rowScrollSpeed <= 0f) 12f else rowScrollSpeed,
                    scrollDelta = scrollDirection
                )
            }
    }
}
