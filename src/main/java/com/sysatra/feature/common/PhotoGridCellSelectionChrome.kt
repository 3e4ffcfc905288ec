/*
 * Draws the selection badge inside photo grid cells and holds the shared colors and sizes it uses
 * by default. PhotoGridSelectionBadge picks its icon, tint and accessibility text from the single
 * selected flag, with defaults taken from PhotoGridCellSelectionChrome so callers override only
 * what differs.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Shared styling for in-cell selection chrome in photo grids.
 */
object PhotoGridCellSelectionChrome {
    /**
     * Tint of the filled check, taken from the app theme palette.
     */
    val selectedBadgeColor: Color = SysaTraColors.primary
    /**
     * White at 0.92 alpha, so the outlined circle is slightly translucent over the photo beneath.
     */
    val unselectedBadgeColor: Color = Color.White.copy(alpha = 0.92f)
    /** When true, selected cells are also stroked; currently false (badge-only selection). */
    const val strokesSelectedCell: Boolean = false
    val badgeInset: Dp = 6.dp
    /**
     * Width and height of the badge icon, applied through Modifier.size below.
     */
    val badgeSide: Dp = 22.dp
}

/** Selection indicator: filled check when selected, outlined circle otherwise. */
@Composable
fun PhotoGridSelectionBadge(
    selected: Boolean,
    modifier: Modifier = Modifier,
    selectedColor: Color = PhotoGridCellSelectionChrome.selectedBadgeColor,
    unselectedColor: Color = PhotoGridCellSelectionChrome.unselectedBadgeColor,
    badgeSide: Dp = PhotoGridCellSelectionChrome.badgeSide,
) {
    val icon = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle
    // The description follows the selected state, so screen readers announce selected or
    // unselected rather than the icon shape.
    val cd = stringResource(
        if (selected) R.string.photo_grid_cd_selected else R.string.photo_grid_cd_unselected,
    )
    // The badge size is appended to the caller's modifier, and the tint follows the same selected
    // flag as the icon.
    Icon(
        imageVector = icon,
        contentDescription = cd,
        modifier = modifier.size(badgeSide),
        tint = if (selected) selectedColor else unselectedColor,
    )
}
