/*
 * Handles one press on a star row per call, so the caller must loop for later presses. A lift
 * before any drag rates once at the lift position. After a drag starts, each move rates and is
 * consumed, so other handlers see it as used.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.sysatra.feature.wishlist.domain.wishlistPoiRatingAt
import kotlin.math.abs

/**
 * 星级点选：单击按抬起位置评分；横向拖动超过 slop 后随手指位置连续评分并消费事件。
 */
internal suspend fun AwaitPointerEventScope.starPickerGestures(
    starPx: Float,
    gapPx: Float,
    slop: Float,
    onRating: (Double) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    var dragging = false
    var lastChange = down
    up@ while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break@up
        lastChange = change
        if (!change.pressed) {
            if (!dragging) {
                onRating(wishlistPoiRatingAt(lastChange.position.x, starPx, gapPx))
            }
            // When dragging, the lift adds no rating, since the last move already reported one.
            break@up
        }
        val d = change.position - downPos
        if (!dragging) {
            // Horizontal movement must exceed slop and outweigh vertical, so with slop 8 a move of
            // (10, 12) is not a drag.
            if (kotlin.math.abs(d.x) > slop && abs(d.x) > abs(d.y)) {
                dragging = true
            }
        }
        if (dragging) {
            onRating(wishlistPoiRatingAt(change.position.x, starPx, gapPx))
            change.consume()
        }
    }
}
