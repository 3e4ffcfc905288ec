package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.sysatra.feature.wishlist.domain.wishlistPoiStarGlyph
import kotlin.math.absoluteValue

// Five-star rating row; tapping or dragging across it reports the rating under the pointer.
@Composable
private fun StarPicker(
    rating: Double,
    enabled: Boolean,
    onRating: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val starPx = with(density) { 44.dp.toPx() }
    // Must match the spacedBy(6.dp) gap below, or x-to-rating mapping drifts from the drawn stars.
    val gapPx = with(density) { 6.dp.toPx() }
    Row(
        modifier = modifier
            .pointerInput(enabled, starPx, gapPx) {
                if (!enabled) return@pointerInput
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // requireUnconsumed is false so a press already consumed elsewhere still
                    // starts a rating.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var moved = false
                    val startPx = down.position.x
                    val startRating = wishlistPoiRatingAtX(
                        xPx = startPx,
                        starWidthPx = starPx,
                        gapPx = gapPx,
                    )
                    down.consume()
                    onRating(startRating)
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.lastOrNull() ?: break
                        // Only the first finger drives the rating; lifting it, or another
                        // pointer's change arriving last, ends the gesture.
                        if (!change.pressed || change.id != down.id) break
                        // Once the pointer drifts past touch slop, moved stays true for the rest
                        // of the gesture, so finger jitter after a tap never changes the rating.
                        if ((change.position.x - startPx).absoluteValue > touchSlop) moved = true
                        change.consume()
                        if (moved) {
                            onRating(
                                wishlistPoiRatingAtX(
                                    xPx = change.position.x,
                                    starWidthPx = starPx,
                                    gapPx = gapPx,
                                ),
                            )
                        }
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (star in 1..5) {
            StarGlyph(wishlistPoiStarGlyph(star, rating))
        }
    }
}
