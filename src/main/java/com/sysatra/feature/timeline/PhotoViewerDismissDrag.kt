/*
 * Implements drag-down-to-dismiss for the photo viewer. The returned Modifier runs one pointer
 * loop per gesture. The loop accumulates movement until it passes a direction-lock distance, then
 * either yields to horizontal paging or drives a rubber-banded vertical offset. On release it
 * either calls onDismiss or animates the offset back to zero. The offset Animatable, the
 * isDragging flag and the per-frame velocity are shared between the gesture loop and composition.
 * The returned state is a snapshot taken at composition, so the caller must apply the modifier and
 * read the state on each recomposition.
 */
package com.sysatra.feature.timeline

import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 大图查看器关闭拖拽的调参常量。
 */
object PhotoViewerDismissDrag {
    /** 方向锁定前需达到的滑动距离。 */
    const val DIRECTION_LOCK_DISTANCE = 28f
    /** 纵轴位移相对横轴需至少此倍数才进入关闭模式 */
    const val VERTICAL_AXIS_RATIO = 2f

    /** 橡皮筋阻尼的锚点位移。 */
    const val RUBBER_BAND_ANCHOR = 140f
    /** 橡皮筋阻尼系数。 */
    const val RUBBER_BAND_FACTOR = 0.45f

    /** 触发关闭的位移阈值。 */
    const val DISMISS_THRESHOLD = 120f
    /** 触发关闭的预测位移阈值。 */
    const val DISMISS_PREDICTED_THRESHOLD = 320f

    const val TAG = "PhotoViewerPager"
}

/**
 * Drag-down-to-dismiss gesture for the photo viewer. The initial gesture locks horizontal vs vertical.
 */
@Composable
fun rememberPhotoViewerDismissState(
    enabled: Boolean,
    /** Horizontal pager scroll in progress; dismiss gestures yield while it is true. */
    horizontalScrollInProgress: Boolean = false,
    commitDistance: Float = PhotoViewerDismissDrag.DISMISS_THRESHOLD,
    onDismiss: () -> Unit,
): Pair<PhotoViewerDismissState, Modifier> {
    // Offset changes are launched here because the gesture block is a restricted suspend scope and
    // cannot call snapTo or animateTo directly.
    val scope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    var isDragging by remember { mutableStateOf(false) }
    val velocityY = remember { mutableFloatStateOf(0f) }
    // pointerInput is keyed on Unit and never restarts, so these updated-state holders let the
    // running loop see the latest parameters.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentHorizontal by rememberUpdatedState(horizontalScrollInProgress)
    val currentCommit by rememberUpdatedState(commitDistance)
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // If paging starts while a leftover offset is not being dragged, the offset snaps back to zero
    // at once.
    LaunchedEffect(horizontalScrollInProgress) {
        if (horizontalScrollInProgress && offsetY.value != 0f && !isDragging) {
            offsetY.snapTo(0f)
        }
    }

    // Reading the value here makes composition observe it, so each snapTo recomposes and returns a
    // fresh state.
    val offsetYValue = offsetY.value
    // For example, an offset of 160 gives progress 0.5 and alpha 0.5. At 320 or more the alpha is
    // clamped to 0.35, and a zero or negative offset keeps alpha at 1.
    val dismissProgress = (offsetYValue / 320f).coerceIn(0f, 1f)
    val backgroundAlpha = if (offsetYValue > 0f) {
        (1f - dismissProgress).coerceAtLeast(0.35f)
    } else {
        1f
    }

    val dismissModifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Gestures start even when another handler has already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            // A disabled viewer or active paging ignores the whole gesture, and the offset is left
            // untouched.
            if (!currentEnabled || currentHorizontal) {
                return@awaitEachGesture
            }

            var totalDrag = Offset.Zero
            // Velocity restarts at zero for every gesture.
            velocityY.floatValue = 0f
            var verticalLocked = false
            var yielded = false

            // The finally block clears this even if the gesture coroutine is cancelled.
            isDragging = true
            try {
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Main)
                    // The gesture ends once every pointer is lifted.
                    val pressed = event.changes.any { it.pressed }
                    if (!pressed) break
                    // Losing enabled, or paging starting mid-gesture, yields the gesture.
                    if (!currentEnabled || currentHorizontal) {
                        yielded = true
                        break
                    }

                    // Sums the movement of every pressed pointer, so multi-finger drags add up.
                    var frameDelta = Offset.Zero
                    event.changes.forEach { c ->
                        if (c.pressed) {
                            frameDelta += c.positionChange()
                        }
                    }
                    // Frames without movement neither count toward the lock nor update the
                    // velocity.
                    if (frameDelta == Offset.Zero) continue

                    totalDrag += frameDelta

                    if (!verticalLocked) {
                        val ax = abs(totalDrag.x)
                        val ay = abs(totalDrag.y)
                        val lockSlop = PhotoViewerDismissDrag.DIRECTION_LOCK_DISTANCE
                        // No decision is made until either axis reaches 28. For example, y=30,
                        // x=10 locks vertical because 30 ≥ 20 and y is downward. y=30, x=20 yields
                        // because 30 < 40, and any upward drag yields.
                        if (ay >= lockSlop || ax >= lockSlop) {
                            when {
                                ay >= ax * PhotoViewerDismissDrag.VERTICAL_AXIS_RATIO && totalDrag.y > 0f -> {
                                    verticalLocked = true
                                    Log.d("PhotoViewerPager", "dismiss lock vertical y=${totalDrag.y}")
                                }
                                else -> {
                                    yielded = true
                                    Log.d("PhotoViewerPager", "dismiss yield horizontal x=${totalDrag.x}")
                                    break
                                }
                            }
                        }
                    }

                    if (verticalLocked) {
                        // The velocity is the latest frame's y delta, not a time-based rate.
                        velocityY.floatValue = frameDelta.y
                        // Upward travel clamps to zero. Beyond 140 it is damped: a total of 240
                        // becomes 140 + 100 × 0.45 = 185.
                        var next = totalDrag.y.coerceAtLeast(0f)
                        if (next > PhotoViewerDismissDrag.RUBBER_BAND_ANCHOR) {
                            next = PhotoViewerDismissDrag.RUBBER_BAND_ANCHOR +
                                (next - PhotoViewerDismissDrag.RUBBER_BAND_ANCHOR) * PhotoViewerDismissDrag.RUBBER_BAND_FACTOR
                        }
                        // Each frame launches its own snap on the remembered scope.
                        scope.launch { offsetY.snapTo(next) }
                        // Consuming the moved changes lets handlers that check consumption skip
                        // this vertical drag.
                        event.changes.forEach { c ->
                            if (c.positionChange() != Offset.Zero) {
                                c.consume()
                            }
                        }
                    }
                }
            } finally {
                isDragging = false
            }

            // A yielded or never-locked gesture springs back over 200 ms, but only if an offset
            // remains.
            if (yielded || !verticalLocked) {
                if (offsetY.value != 0f) {
                    scope.launch { offsetY.animateTo(0f, tween(200)) }
                }
                return@awaitEachGesture
            }

            // For example, a last-frame delta of 40 adds 12, so an offset of 100 projects to 112.
            val velocityPxPerMs = velocityY.floatValue * 0.3f
            val projected = offsetY.value + velocityPxPerMs
            // Dismisses when the offset reaches commitDistance (120 by default) or the projection
            // reaches 320.
            val shouldDismiss = offsetY.value >= currentCommit || projected >= PhotoViewerDismissDrag.DISMISS_PREDICTED_THRESHOLD

            // On dismiss the offset is not reset; it is left where the drag ended.
            scope.launch {
                if (shouldDismiss) {
                    currentOnDismiss()
                } else {
                    offsetY.animateTo(0f, tween(200))
                }
            }
        }
    }

    // These values are captured at this composition; later changes arrive through recomposition.
    return PhotoViewerDismissState(
        offsetY = offsetYValue,
        backgroundAlpha = backgroundAlpha,
        isDragging = isDragging,
    ) to dismissModifier
}
