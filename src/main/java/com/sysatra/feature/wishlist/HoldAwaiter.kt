package com.sysatra.feature.wishlist

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import kotlin.jvm.internal.Ref

/**
 * Follows the pressed pointer until the caller's long-press timeout cancels it.
 * Returns `false` as soon as the pointer is lost, consumed, released or moved
 * past [slop]; a release also sets [tapped] so the caller can report a tap.
 */
internal suspend fun AwaitPointerEventScope.awaitHold(
    tapped: Ref.BooleanRef,
    down: PointerInputChange,
    slop: Float,
): Boolean {
    // This never returns true, so only the caller's timeout cancelling this loop ends a hold.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return false
        // Another handler has already claimed this change.
        if (change.isConsumed) return false
        if (change.changedToUp()) {
            tapped.element = true
            return false
        }
        // Moving farther than slop from the down point cancels the hold.
        if ((change.position - down.position).getDistance() > slop) return false
    }
}
