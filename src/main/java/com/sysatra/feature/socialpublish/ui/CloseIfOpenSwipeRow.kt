/*
 * Animates a swipe row's offset back to zero, then may clear the shared open-row id.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun closeIfOpenSwipeRow(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    openRowId: String?,
    rowId: String,
    onOpenRowIdChange: (String?) -> Unit,
) {
    offsetAnim.animateTo(0f)
    // Runs only after the animation finishes, and leaves another row's open id as it is.
    if (openRowId == rowId) onOpenRowIdChange(null)
}
