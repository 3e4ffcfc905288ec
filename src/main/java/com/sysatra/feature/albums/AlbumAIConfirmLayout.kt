/*
 * Size constants for the AI confirm screen; most are plain Ints meant as dp, while
 * previewThumbSizeDp is already a Dp.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Layout constants for the AI confirm screen. */
object AlbumAIConfirmLayout {
    const val cardPaddingDp = 16
    const val sectionSpacingDp = 12
    const val previewThumbSpacingDp = 4
    const val previewThumbCornerRadiusDp = 8
    val previewThumbSizeDp: Dp = 52.dp
    const val previewThumbCount = 6
}
