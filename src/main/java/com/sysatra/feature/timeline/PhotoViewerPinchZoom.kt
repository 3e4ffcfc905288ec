/*
 * Sets the photo viewer's zoom limits and adds a pointer-input modifier that turns touches into
 * pan and scale steps. Each gesture reads pointer events until every finger lifts. Two or more
 * fingers report centroid movement and a finger-distance ratio, while one finger pans only when
 * scaleProvider reports zoom. Applying each step and clamping it is left to onTransform's caller.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput

/** Pinch range 0.5×–4×; pinch-down dismiss commits at 0.85×. */
object PhotoViewerPinchZoom {
    const val MIN_SCALE = 0.5f
    const val MAX_SCALE = 4f
    const val DISMISS_COMMIT_SCALE = 0.85f
}

/**
 * Two-finger pinch + pan, plus one-finger pan while zoomed in. Uses [awaitPointerEvent] directly.
 */
fun Modifier.photoViewerTransformGestures(
    scaleProvider: () -> Float,
    onTransform: (centroidDelta: Offset, scaleDelta: Float) -> Unit,
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // With requireUnconsumed set to false, the gesture starts even if another handler has
        // already consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var prevCentroid = Offset.Zero
        var prevDistance = 0f
        var transformed = false

        do {
            val event = awaitPointerEvent()
            val active = event.changes.filter { it.pressed }
            // Falling below two fingers resets the baseline, so the next pinch does not jump in
            // scale.
            if (active.size < 2) prevDistance = 0f

            when {
                active.size >= 2 -> {
                    val centroid = active.fold(Offset.Zero) { acc, c -> acc + c.position } /
                        active.size.toFloat()
                    val distance = (active[1].position - active[0].position).getDistance()
                    if (prevDistance > 0f) {
                        // The first two-finger frame only records the baseline. After that, the
                        // ratio comes from the first two pressed pointers: a gap going from 200 to
                        // 220 px gives 1.1.
                        onTransform(centroid - prevCentroid, distance / prevDistance)
                    }
                    prevCentroid = centroid
                    prevDistance = distance
                    transformed = true
                    active.forEach { it.consume() }
                }
                // A one-finger drag pans only above 1.01×; near 1× it is left unconsumed for other
                // handlers.
                scaleProvider() > 1.01f && active.size == 1 -> {
                    val change = active.first()
                    val pan = change.positionChange()
                    if (pan != Offset.Zero) {
                        onTransform(pan, 1f)
                        change.consume()
                    }
                }
                // After a pinch, leftover single-finger moves are consumed even at 1×, so a
                // lifting finger does not reach other handlers as a swipe.
                transformed -> active.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
