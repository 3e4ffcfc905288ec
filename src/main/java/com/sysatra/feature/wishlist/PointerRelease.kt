package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits for a press, then calls onRelease once no pointer is pressed any more.
internal suspend fun AwaitPointerEventScope.awaitPointerRelease(onRelease: () -> Unit) {
    // Also starts on presses another handler already consumed.
    awaitFirstDown(requireUnconsumed = false)
    // Keeps waiting while any finger is still down.
    do {
        val event = awaitPointerEvent()
    } while (event.changes.any { it.pressed })
    onRelease()
}
