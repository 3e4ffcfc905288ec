/*
 * Animates a swipe row back to offset zero, then clears the open-row id whichever row held it.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun closeSwipeRow(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    onOpenRowIdChange: (String?) -> Unit,
) {
    offsetAnim.animateTo(0f)
    onOpenRowIdChange(null)
}
