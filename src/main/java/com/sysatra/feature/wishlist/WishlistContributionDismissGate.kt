/*
 * Decides whether a bottom sheet may move to Hidden. The gate records the smallest Expanded offset
 * seen and, on a Hidden request, measures how far the current offset lies below it, then passes
 * that drag to the top-level check. Until sheetState is set and an offset is noted, every request
 * is allowed.
 */
package com.sysatra.feature.wishlist

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue

/**
 * 投稿草案底部面：仅「明显下滑」才允许 [SheetValue.Hidden]。
 * 下滑距离相对已记录的最小 Expanded 偏移计算。
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class WishlistContributionDismissGate {
    var sheetState: SheetState? = null
    var dismissDistancePx: Float = Float.POSITIVE_INFINITY
    var settledSlopPx: Float = 0f

    private var expandedOffset: Float = Float.NaN

    fun noteExpandedOffset(offset: Float) {
        // Keeping the minimum makes the basis the highest position seen, e.g. 300 then 120 leaves
        // 120.
        if (expandedOffset.isNaN() || offset < expandedOffset) {
            expandedOffset = offset
        }
    }

    /** `true`=允许转目标状态；Hidden 非明显滑开时 `false`（锁原地）。 */
    fun allow(target: SheetValue): Boolean {
        if (target != SheetValue.Hidden) return true
        val state = sheetState ?: return true
        // An unreadable offset lets the hide through.
        val cur = runCatching { state.requireOffset() }.getOrNull() ?: return true
        val basis = expandedOffset
        if (basis.isNaN()) return true
        return wishlistContributionSheetAllowsHide(cur - basis, dismissDistancePx, settledSlopPx)
    }
}

/**
 * bottom sheet 닫기 허용 여부.
 *
 *  - draggedPx = NaN → true
 *  - <= settledSlopPx → true
 *  - >= dismissDistancePx → true
 *  - else → false
 */
internal fun wishlistContributionSheetAllowsHide(
    draggedPx: Float,
    dismissDistancePx: Float,
    settledSlopPx: Float,
): Boolean {
    if (draggedPx.isNaN()) return true
    if (draggedPx <= settledSlopPx) return true
    // With default settings (zero slop, infinite distance), a 40px drag gives false and the sheet
    // stays.
    return draggedPx >= dismissDistancePx
}
