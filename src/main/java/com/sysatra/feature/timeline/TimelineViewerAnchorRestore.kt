package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Remembers the grid position while the viewer is open and scrolls back to it once the viewer closes.
internal suspend fun restoreViewerScrollAnchor(
    gridState: LazyGridState,
    viewerPhotoIdState: State<Long?>,
    viewerScrollAnchorState: MutableState<TimelineViewerScrollAnchor?>,
) {
    // While the viewer is open, only record the anchor and never scroll; the restore runs only
    // once the viewer id is null.
    if (viewerPhotoIdState.value != null) {
        // Keep the first position seen, so later calls while the viewer is open cannot overwrite
        // the pre-viewer spot.
        if (viewerScrollAnchorState.value == null) {
            viewerScrollAnchorState.value =
                TimelineViewerScrollAnchor(
                    index = gridState.firstVisibleItemIndex,
                    offset = gridState.firstVisibleItemScrollOffset,
                )
        }
        return
    }
    viewerScrollAnchorState.value?.let { anchor ->
        gridState.scrollToItem(anchor.index, anchor.offset)
    }
    // Cleared after restoring, so the next viewer opening captures a fresh anchor.
    viewerScrollAnchorState.value = null
}
