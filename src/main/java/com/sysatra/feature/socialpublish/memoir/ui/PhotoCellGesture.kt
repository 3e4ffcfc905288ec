/*
 * Handles one press on a photo cell in three phases: wait until the long-press timeout, then
 * choose between a tap, a peek or a drag. Until the timeout, releasedOrMoved watches the pointer
 * and tells a tap apart from a slop-sized move. After the timeout, the peek branch takes priority
 * over dragging.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.sysatra.core.database.MemoirThumbProjection

/**
 * 按住序列：
 *  1. 按下后在 consume 之前等待——长按超时前抬起视为点击（打开照片），位移超 slop 则不处理；
 *  2. 定时器到期：若可预览且有宫格图则进入预览按住态，**不** consume；否则可排序格进入拖拽并 consume。
 */
internal suspend fun AwaitPointerEventScope.photoCellGesture(
    peekable: Boolean,
    draggable: Boolean,
    thumb: MemoirThumbProjection?,
    isLive: Boolean,
    coords: MutableState<LayoutCoordinates?>,
    onOpenPhoto: () -> Unit,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onDragStart: (() -> Unit)?,
    onDragMove: ((Offset) -> Unit)?,
    onDragEnd: (() -> Unit)?,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // withTimeoutOrNull yields null on timeout, otherwise the Boolean from releasedOrMoved.
    val timedOut = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        releasedOrMoved(down)
    }
    if (timedOut == true) {
        onOpenPhoto()
        return
    }
    // 只有定时器到期（null）才继续进入长按处理
    if (timedOut != null) return
    // The peek lasts until the pointer lifts or is cancelled, and onPeekEnd always follows.
    if (peekable && thumb != null) {
        onPeek(thumb.uri, isLive, thumb.width, thumb.height)
        waitForUpOrCancellation()
        onPeekEnd()
        return
    }
    if (!draggable) return
    onDragStart?.invoke()
    while (true) {
        val moveEvent = awaitPointerEvent()
        // If the original pointer id is absent, the first change is used instead.
        val change = moveEvent.changes.firstOrNull { it.id == down.id }
            ?: moveEvent.changes.firstOrNull()
        if (change == null || !change.pressed) {
            onDragEnd?.invoke()
            break
        }
        // Consuming keeps other handlers, such as a scroll, from acting on the drag.
        change.consume()
        // The position is converted to root coordinates, and no move is sent while coords is still
        // null.
        coords.value?.localToRoot(change.position)?.let { onDragMove?.invoke(it) }
    }
}
