/*
 * Moves one crop handle by dragging. The drag start records the corners as a baseline and resets
 * the running total. Each move adds the zoom-corrected pointer delta to the total, converts it to
 * a normalized delta and applies it to the baseline. Ending or cancelling the drag clears the
 * baseline.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import kotlin.ranges.coerceAtLeast

internal suspend fun PointerInputScope.dragCropHandle(
    imageKey: Pair<Int, Int>,
    layoutSize: MutableState<IntSize>,
    corners: MutableState<NormalizedQuad>,
    dragBaseline: MutableState<NormalizedQuad?>,
    handle: CropHandle,
    zoomScale: MutableFloatState
) {
    // The layout is computed once, when the gesture block starts, from the layout size and the two
    // imageKey values; a size change during a drag is not seen.
    val layout = CropImageLayout.from(layoutSize.value, imageKey.first, imageKey.second)
    // Applying the total to the fixed baseline, not each step to the current corners, lets a
    // handle clamped at an edge follow the pointer back. At zoom 2, a 40px screen move adds 20px;
    // zoom below 1 counts as 1.
    var totalDrag = Offset.Zero
    // Moves that arrive with no baseline are ignored, and each change is consumed so that other
    // detectors do not also act on it.
    detectDragGestures(
        onDragStart = {
            dragBaseline.value = corners.value
            totalDrag = Offset.Zero
        },
        onDragEnd = { dragBaseline.value = null },
        onDragCancel = { dragBaseline.value = null },
        onDrag = { change, offset ->
            change.consume()
            val baseline = dragBaseline.value ?: return@detectDragGestures
            // Scale the on-screen drag back to unzoomed image space.
            val scale = zoomScale.floatValue.coerceAtLeast(1f)
            totalDrag += Offset(offset.x / scale, offset.y / scale)
            corners.value = handle.applyDelta(baseline, layout.toNormalizedDelta(totalDrag)).clamped()
        }
    )
}
