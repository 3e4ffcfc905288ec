/*
 * Returns true when the tracked pointer lifts and false once it moves beyond touch slop from the
 * down position; otherwise it keeps waiting.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** 定时器内等待：true=手指已离开（点击），false=位移超 slop（不触发）。 */
internal suspend fun AwaitPointerEventScope.releasedOrMoved(down: PointerInputChange): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        // A pointer missing from the event counts as released.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        if (!change.pressed) return true
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) return false
    }
}
