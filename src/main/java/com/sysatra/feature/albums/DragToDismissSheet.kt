/*
 * Resizes a sheet with vertical drags. Each drag amount is subtracted from the height, so dragging
 * up makes the sheet taller. The height stays between dismissHeight and maxHeight, and each new
 * value goes to sheetHeight. The sheet dismisses when a drag ends close to its minimum height.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private suspend fun PointerInputScope.dragToDismissSheet(
    maxHeight: Dp,
    dismissHeight: Dp,
    sheetHeight: MutableState<Dp>,
    onDismissState: State<() -> Unit>,
) {
    val maxHeightPx = maxHeight.toPx()
    val dismissHeightPx = dismissHeight.toPx()
    // Clamping here means an out-of-range starting height snaps into range on the first drag.
    var currentHeightPx = sheetHeight.value.toPx().coerceIn(dismissHeightPx, maxHeightPx)
    detectVerticalDragGestures(
        onVerticalDrag = { change, dragAmount ->
            currentHeightPx = (currentHeightPx - dragAmount).coerceIn(dismissHeightPx, maxHeightPx)
            sheetHeight.value = currentHeightPx.toDp()
        },
        onDragEnd = {
            // Dismiss when the sheet ends within 8dp of its minimum height.
            if (currentHeightPx <= dismissHeightPx + 8.dp.toPx()) {
                onDismissState.value()
            }
        },
    )
}
