/*
 * Holds fixed dp sizes for the inline row: spacing, padding, corner radius and icon size.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.unit.dp

object AlbumDetailInlineRowLayout {
    val iconSpacing = 8.dp
    val horizontalPadding = 14.dp
    val verticalPadding = 10.dp
    val cornerRadius = 10.dp
    val iconSize = 16.dp
}
