/*
 * Animates a row back to offset zero, then clears the shared open-row id only if that id names
 * this row.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot

/** 收起当前行；若其为记录中的展开行则清除 open 记录。 */
internal suspend fun publishHistorySwipeRowBodyCloseIfOpen(
    offsetAnim: Animatable<Float, AnimationVector1D>,
    openRowId: String?,
    row: PublishHistoryRowSnapshot,
    onOpenRowIdChange: (String?) -> Unit,
) {
    // animateTo suspends until the animation ends, so the id check below runs after the row is
    // closed.
    offsetAnim.animateTo(0f)
    // The id comparison leaves another row's open state untouched.
    if (openRowId == row.id) onOpenRowIdChange(null)
}
