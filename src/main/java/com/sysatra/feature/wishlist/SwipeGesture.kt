package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

/**
 * Handles one press cycle: a release within the long-press timeout and the
 * touch slop is reported as a tap at the down position, while a press held
 * past the timeout starts a swipe that follows the pointer until it lifts.
 */
internal suspend fun AwaitPointerEventScope.awaitSwipeGesture(viewModel: WishlistFromFootprintViewModel) {
    // The Initial pass sees the press before child handlers, and a down that is already consumed
    // is still accepted.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val slop = viewConfiguration.touchSlop
    val tapped = Ref.BooleanRef()
    val holdBroken = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitHold(tapped, down, slop)
    }
    // A non-null result means the press ended before the timeout, so no swipe starts.
    if (holdBroken != null) {
        if (tapped.element) viewModel.tapAt(down.position.x, down.position.y)
        return
    }
    viewModel.beginSwipe(down.position.x, down.position.y)
    drag(down.id) { change ->
        viewModel.continueSwipe(change.position.x, change.position.y)
        // Consuming each move keeps other handlers from acting on the swipe.
        change.consume()
    }
    viewModel.endSwipe()
}
