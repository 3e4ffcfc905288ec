/*
 * Waits for a touch gesture to end, then acts on the scale a pinch left behind; a scale of 1 or
 * more is left unchanged.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.awaitPinchRelease(
    onPinchDismiss: () -> Unit,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    onZoomActiveChanged: (Boolean) -> Unit,
    reportedZoomed: MutableState<Boolean>,
) {
    // Passing false lets the wait begin even after a pinch handler has already consumed the down
    // event.
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    // The loop ends only when the last finger lifts, so a multi-finger pinch counts as one
    // gesture.
    while (event.changes.any { it.pressed }) event = awaitPointerEvent()

    // Once all pointers are up: a strong pinch-out dismisses, a slight one snaps back to 1x.
    when {
        scale.floatValue < 0.85f -> onPinchDismiss()
        scale.floatValue < 1f -> {
            // For example, a scale of 0.9 lands here: the scale and both offsets reset, and both
            // zoom flags are cleared.
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            onZoomActiveChanged(false)
            reportedZoomed.value = false
        }
    }
}
