/*
 * On drag release, snaps the row fully open or closed using the same 35% threshold as a tap, then
 * records the open row id.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot

/** 拖拽释放：若已拖过 35% 宽度则吸附展开，否则回弹收起。 */
internal suspend fun publishHistorySwipeRowBodySettle(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    actionWidthPx: Float,
    row: PublishHistoryRowSnapshot,
    onOpenRowIdChange: (String?) -> Unit,
) {
    // With width 200, a release at -75 exceeds 70 and opens to -200, while a release at -60
    // returns to 0.
    val open = -offsetAnim.value > actionWidthPx * 0.35f
    val target = if (open) -actionWidthPx else 0f
    offsetAnim.animateTo(target)
    // Reported after animateTo resumes, so the shared id updates once the row has settled.
    onOpenRowIdChange(if (open) row.id else null)
}
