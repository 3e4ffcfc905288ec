/*
 * Moves the row offset with the finger, without animation, during a horizontal drag.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceIn

/** 横向拖拽：跟手移动，夹在操作区域宽度内。 */
internal suspend fun publishHistorySwipeRowBodyDrag(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    actionWidthPx: Float,
) {
    // Clamped to [-actionWidthPx, 0]: at width 200, -190 plus a drag of -30 becomes -200, and
    // rightward drags stop at 0.
    offsetAnim.snapTo((offsetAnim.value + dragAmount).coerceIn(-actionWidthPx, 0f))
}
