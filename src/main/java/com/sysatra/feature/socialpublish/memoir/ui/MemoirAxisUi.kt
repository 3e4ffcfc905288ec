package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sizes of the memory timeline's axis rows: the dot and line column, the photo strip and its text. */
internal object MemoirAxisUi {
    val pagePadding = 16.dp
    val axisWidth = 20.dp
    val dotSize = 10.dp
    val lineWidth = 2.dp
    val contentGap = 12.dp
    val thumbSide = 72.dp
    val thumbCorner = 8.dp
    val photoSpacing = 6.dp
    val expandHintWidth = 48.dp
    val titleSize = 16.sp
    val captionSize = 12.sp
}
