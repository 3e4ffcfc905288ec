package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spacing and sizes of the memoir generation screen. */
internal object MemoirGenerationLayout {
    val pageHorizontalPadding = 16.dp
    val pageVerticalPadding = 12.dp
    val sectionSpacing = 16.dp
    val captionSpacing = 4.dp
    val chipSpacing = 8.dp
    val rowSpacing = 8.dp
    val gridSpacing = 4.dp
    val thumbCornerRadius = 8.dp
    val addIconSize = 28.dp
    val captionFontSize = 12.sp
}
