/*
 * Fixed sizes plus the theme primary color used to draw multi-select state on album grid cells.
 */
package com.sysatra.feature.common

import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

/** 相册格子多选描边 / 圆标 / 未选压暗。 */
object AlbumPickerGridSelectionChrome {
    val cornerRadius = 10.dp
    val selectedStrokeWidth = 3.dp
    val selectedStrokeColor = SysaTraColors.primary
    /**
     * Dimming strength for unselected cells, as a fraction.
     */
    val unselectedDimAlpha = 0.12f
    val badgeInset = 6.dp
    val badgeSide = 22.dp
}
