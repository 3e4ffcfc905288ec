package com.sysatra.feature.albums

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Requests close when a finished vertical drag has moved down by at least 56dp in total.
internal suspend fun PointerInputScope.detectAlbumAddPhotosSheetDragToClose(
    requestCloseState: State<() -> Unit>,
) {
    // Net distance in px: upward movement subtracts, so dragging down then back up can fall short.
    var dragTotal = 0f
    val dismissDrag = 56.dp.toPx()
    detectVerticalDragGestures(
        onDragStart = { dragTotal = 0f },
        onDragEnd = {
            if (dragTotal >= dismissDrag) {
                // Read when the drag ends, so the latest lambda runs without restarting this loop.
                requestCloseState.value.invoke()
            }
        },
        onDragCancel = { dragTotal = 0f },
        onVerticalDrag = { _, dragAmount ->
            dragTotal += dragAmount
        },
    )
}
