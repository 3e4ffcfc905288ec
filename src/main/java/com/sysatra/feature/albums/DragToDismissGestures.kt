/*
 * Follows the first finger of each gesture and waits until it has moved past touch slop to decide
 * if the drag is vertical. A vertical drag writes its running Y offset to dragOffsetY. Releasing
 * after a vertical drag of at least 120px calls the current dismiss callback. A horizontal drag or
 * a second finger ends the gesture.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.math.hypot

private suspend fun PointerInputScope.dragToDismissGestures(
    onDismissState: State<() -> Unit>,
    dragOffsetY: MutableFloatState,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even when a child has already consumed
        // the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        var accumulatedX = 0f
        var accumulatedY = 0f
        // Stays null until total movement passes touch slop, then keeps that value for the rest of
        // the gesture.
        var isVerticalDrag: Boolean? = null

        while (true) {
            val event = awaitPointerEvent()
            val pressedCount = event.changes.count { it.pressed }
            // A second finger cancels the drag.
            if (pressedCount > 1) {
                dragOffsetY.floatValue = 0f
                break
            }

            // Ends the gesture once the event no longer carries the first finger's pointer.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                // Released: dismiss only after a vertical drag of at least 120px.
                if (isVerticalDrag == true && abs(accumulatedY) >= 120f) {
                    onDismissState.value()
                }
                dragOffsetY.floatValue = 0f
                break
            }

            val delta = change.positionChange()
            accumulatedX += delta.x
            accumulatedY += delta.y

            if (isVerticalDrag == null) {
                // Example: 6px right and 8px down give a distance of 10; if that passes slop, 8 >
                // 6 marks the drag vertical.
                val distance = hypot(accumulatedX, accumulatedY)
                if (distance > viewConfiguration.touchSlop) {
                    isVerticalDrag = abs(accumulatedY) > abs(accumulatedX)
                    if (isVerticalDrag == true) {
                        change.consume()
                        dragOffsetY.floatValue = accumulatedY
                    } else {
                        // Horizontal movement is left unconsumed so other gesture handlers can
                        // still receive it.
                        break
                    }
                }
            } else {
                change.consume()
                dragOffsetY.floatValue = accumulatedY
            }
        }
    }
}
