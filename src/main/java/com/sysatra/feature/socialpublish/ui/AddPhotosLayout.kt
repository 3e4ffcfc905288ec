/*
 * Groups fixed sizing values for the add-photos picker: a three-column grid, paddings, a height
 * cap and a corner radius in dp, plus the alpha for the overlay on selected cells.
 */
package com.sysatra.feature.socialpublish.ui

/** AddPhotosLayout — layout token container for the add-photos picker. */
internal object AddPhotosLayout {
    const val GRID_COLUMN_COUNT: Int = 3
    const val GRID_SPACING_DP: Int = 4
    const val HEADER_HORIZONTAL_PADDING_DP: Int = 16
    const val GRID_MAX_HEIGHT_DP: Int = 480
    const val EMPTY_VERTICAL_PADDING_DP: Int = 48
    const val CELL_CORNER_RADIUS_DP: Int = 8
    const val CHECKMARK_SIZE_DP: Int = 22
    const val CHECKMARK_PADDING_DP: Int = 6
    const val SELECTED_OVERLAY_ALPHA: Float = 0.25f
}
