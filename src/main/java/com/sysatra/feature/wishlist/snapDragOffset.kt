package com.sysatra.feature.wishlist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Moves the drag offset of `WishlistPhotoDeckDialog` by [amount] without animating.
 */
internal suspend fun snapDragOffset(
    drag: Animatable<Offset, AnimationVector2D>,
    amount: Offset,
) {
    // Deltas add onto the current offset; snapTo also stops any animation still running.
    drag.snapTo(drag.value + amount)
}
