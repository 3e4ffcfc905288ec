/*
 * Provides the pointer handling and two overlay slot lambdas for a zoomable photo preview. Each
 * gesture runs a loop until every pointer lifts: two or more fingers report pan and pinch, and one
 * finger on an image scaled past 1.05 reports vertical drag. After release, the gesture is classed
 * as a tap or not. Tap time and position live outside the per-gesture block, so the next gesture
 * can complete a double tap.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors

internal fun Modifier.albumPreviewZoomGestures(
    onTransform: (Offset, Float) -> Unit,
    scaleProvider: () -> Float,
    onDoubleTap: () -> Unit,
    onGestureEnd: () -> Unit
): Modifier = pointerInput(Unit) {
    // A value of 0 marks that no first tap is pending.
    var lastTapUptime = 0L
    var lastTapPosition = Offset.Zero
    awaitEachGesture {
        // Passing false starts tracking even if a child already consumed the down event.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        var previousCentroid = Offset.Zero
        var previousDistance = 0f
        var hadMultipleFingers = false
        var swipeDownTotal = Offset.Zero
        var didPullToClose = false

        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.size >= 2) {
                hadMultipleFingers = true
                // This is the mean of all pressed positions; fingers at (0,0) and (100,0) give
                // (50,0).
                val centroid = pressed.fold(Offset.Zero) { acc, change -> acc + change.position } / pressed.size.toFloat()
                // Only the first two pressed pointers set the pinch distance. Extra fingers move
                // the centroid only.
                val distance = (pressed[1].position - pressed[0].position).getDistance()
                // On the first multi-finger frame previousDistance is 0, so that frame only seeds
                // the baselines. Later, going from 100 to 150 reports a factor of 1.5.
                if (previousDistance > 0f && distance > 0f) {
                    onTransform(centroid - previousCentroid, distance / previousDistance)
                }
                pressed.forEach { it.consume() }
                previousCentroid = centroid
                previousDistance = distance
            } else if (!hadMultipleFingers && pressed.size == 1 && scaleProvider() > 1.05f) {
                val change = pressed.first()
                val delta = change.positionChange()
                swipeDownTotal += delta
                // With touch slop 8, a total of (3, 20) passes. Frames with zero movement are
                // skipped.
                if (
                    abs(swipeDownTotal.y) > abs(swipeDownTotal.x)
                    && abs(swipeDownTotal.y) > viewConfiguration.touchSlop
                    && delta != Offset.Zero
                ) {
                    // Factor 1 leaves the scale unchanged and sends vertical movement only.
                    onTransform(Offset(0f, delta.y), 1f)
                    change.consume()
                    didPullToClose = true
                }
            } else if (pressed.size == 1) {
                // Movement is still summed so that a drag on an unzoomed image is not taken as a
                // tap.
                swipeDownTotal += pressed.first().positionChange()
            }

            if (event.changes.any { it.pressed }) {
                continue
            }
            break
        }

        // Movement on a zoomed image that never turned vertical still counts toward the slop
        // limit.
        val singleTap = !hadMultipleFingers && !didPullToClose && swipeDownTotal.getDistance() <= viewConfiguration.touchSlop
        if (singleTap) {
            val now = firstDown.uptimeMillis
            // The second tap must land within three times the touch slop of the first.
            val withinPosition = (firstDown.position - lastTapPosition).getDistance() < viewConfiguration.touchSlop * 3f
            if (now - lastTapUptime < viewConfiguration.doubleTapTimeoutMillis && withinPosition) {
                onDoubleTap()
                // Clearing this stops a third quick tap from firing another double tap.
                lastTapUptime = 0L
            } else {
                lastTapUptime = now
                lastTapPosition = firstDown.position
            }
        } else {
            lastTapUptime = 0L
        }

        // Runs after every gesture, whatever kind it was.
        onGestureEnd()
    }
}

/**
 * Returns a lambda that draws a white close icon, using the shared cancel string as its
 * description.
 */
@Composable
private fun previewOverlayCancelButton(): @Composable () -> Unit {
    return { Icon(Icons.Filled.Close, stringResource(com.sysatra.feature.common.R.string.common_cancel), tint = Color.White) }
}

/**
 * Returns a row-scoped label in labelMedium style and the primary color.
 */
internal fun previewOverlayDoneButton(): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.album_add_photos_preview_info_done),
        style = MaterialTheme.typography.labelMedium,
        color = SysaTraColors.primary,
    )
}
