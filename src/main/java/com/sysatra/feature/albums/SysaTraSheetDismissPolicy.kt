/*
 * Pure rules for when a sheet may hide and how much downward scroll to consume. Positive y means
 * downward, and non-downward amounts always map to zero.
 */
package com.sysatra.feature.albums

object SysaTraSheetDismissPolicy {
    const val TopSwipeThresholdDp = 56

    fun allowsHidden(contentScrollOffset: Int): Boolean = contentScrollOffset <= 0

    fun allowsHiddenFromTopSwipe(dragYPx: Float, thresholdPx: Float): Boolean = dragYPx >= thresholdPx

    fun consumedDownwardPostScrollY(availableY: Float): Float =
        if (availableY > 0f) availableY else 0f

    fun consumedDownwardPreScrollY(availableY: Float, canScrollBackward: Boolean): Float =
        if (availableY > 0f && !canScrollBackward) availableY else 0f
}
