/*
 * Fixed dimensions and background opacity for the live motion badge.
 */
package com.sysatra.feature.common

internal object LiveMotionBadgeLayout {
    const val sizeDp = 18
    const val iconSizeDp = 12
    const val cornerRadiusDp = 9
    const val backgroundAlpha = 0.78f
}
