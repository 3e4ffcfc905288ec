package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun settleSwipeRow(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    actionWidthPx: Float,
    onOpenRowIdChange: (String?) -> Unit,
    rowId: String,
) {
    // Offsets run from 0 down to -actionWidthPx, so with width 200 a drag to -80 opens.
    val traveled = -offsetAnim.value
    // The row snaps open once it has been dragged past 35% of the action width.
    val open = traveled > actionWidthPx * 0.35f
    offsetAnim.animateTo(if (open) -actionWidthPx else 0f)
    onOpenRowIdChange(if (open) rowId else null)
}
