/*
 * Dp sizes and an alpha for the bottom bar row, kept as plain Int and Float constants.
 */
package com.sysatra.feature.common

internal object AmbientStatusBarLayout {
    const val RowHorizontalPaddingDp = 14
    const val RowVerticalPaddingDp = 7
    const val SurfaceAlpha = 0.92f
    const val ScanSpinnerSizeDp = 16
    const val ScanSpinnerStrokeDp = 2
    const val IconEndPaddingDp = 6
}
