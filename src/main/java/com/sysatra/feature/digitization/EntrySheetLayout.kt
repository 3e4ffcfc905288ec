/*
 * Fixed spacing, padding, border width and button height for the entry sheet; the two text sizes
 * are bare Ints rather than sp values.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/** Sizes of [ScanEntrySheet]. */
internal object EntrySheetLayout {
    val titleToOptionsGap = 4.dp
    val optionContentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    val optionLabelSpacing = 2.dp
    const val optionTitleSize = 16
    const val optionSubtitleSize = 12
    val outlinedBorderWidth = 1.dp
    val cancelButtonHeight = 48.dp
}
