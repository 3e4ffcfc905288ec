/*
 * Turns a press on a photo card into a tap callback, ignoring presses that drift past the touch
 * slop. Each gesture follows the first down pointer until it lifts. A lift with no movement maps
 * the down position through wishlistPoiPhotoGridTap, using the card size and hitSide, and reports
 * the result with index.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import com.sysatra.feature.wishlist.domain.WishlistPoiPhotoTap
import com.sysatra.feature.wishlist.domain.wishlistPoiPhotoGridTap
import kotlin.math.abs

/**
 * 照片区域点击识别：用 [awaitEachGesture] 手写，手指移动超过 touchSlop 视为滑动，不触发点击；
 * 点击位置取按下时的坐标。
 */
internal suspend fun PointerInputScope.photoCardTapGestures(
    enabled: Boolean,
    hitSide: Float,
    index: Int,
    onTap: (Int, WishlistPoiPhotoTap) -> Unit,
) {
    // When disabled, no gesture loop starts and no events are read.
    if (!enabled) return
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val downPos = down.position
        var moved = false
        up@ while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is gone from an event, the gesture ends without a tap.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break@up
            if (!change.pressed) {
                if (!moved) {
                    val tap = wishlistPoiPhotoGridTap(
                        downPos.x,
                        downPos.y,
                        size.width.toFloat(),
                        size.height.toFloat(),
                        hitSide,
                    )
                    onTap(index, tap)
                }
                break@up
            }
            // Once moved is set it stays set: with a slop of 8, a 9 px drift cancels the tap even
            // if the finger comes back.
            if (!moved) {
                val d = change.position - downPos
                if (abs(d.x) > touchSlop || abs(d.y) > touchSlop) moved = true
            }
        }
    }
}
