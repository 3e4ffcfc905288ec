/*
 * Applies one drag delta to a swipe row's offset at once, with no animation.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun dragSwipeRow(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    actionWidthPx: Float,
) {
    // Clamps to [-actionWidthPx, 0]: width 200, offset -150 and drag -80 give -200; a negative
    // width makes coerceIn throw.
    val newOffset = (offsetAnim.value + dragAmount)
        .coerceIn(-actionWidthPx, 0f)
    offsetAnim.snapTo(newOffset)
}
