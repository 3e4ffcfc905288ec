/*
 * Animates a row closed and always clears the open-row id, without checking which row it names.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 恢复回弹：收起抽屉到水平位置 0。 */
internal suspend fun publishHistorySwipeRowBodyResetOffset(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    onOpenRowIdChange: (String?) -> Unit,
) {
    offsetAnim.animateTo(0f)
    // Runs only once animateTo has resumed after the animation.
    onOpenRowIdChange(null)
}
