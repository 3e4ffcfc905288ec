/*
 * Handles a tap on a swipe row: it closes a drawer that is mostly revealed, and otherwise runs the
 * row's click handler.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 点击行：若已展开则收起抽屉；否则触发点击回调。 */
internal suspend fun publishHistorySwipeRowBodyActionClick(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    actionWidthPx: Float,
    onOpenRowIdChange: (String?) -> Unit,
    onClick: () -> Unit,
) {
    // Offsets are zero or negative. With actionWidthPx 200, an offset of -80 exceeds 70 and counts
    // as open.
    if (-offsetAnim.value > actionWidthPx * 0.35f) {
        offsetAnim.animateTo(0f)
        onOpenRowIdChange(null)
    } else {
        onClick()
    }
}
