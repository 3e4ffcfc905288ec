/*
 * Fixed dp paddings, radii and heights for the draft place picker's search bar, list and rows,
 * plus its search debounce delay.
 */
package com.sysatra.feature.socialpublish.ui

internal object DraftPOIPickerLayout {
    const val SEARCH_BAR_HORIZONTAL_PADDING_DP = 16
    const val SEARCH_BAR_VERTICAL_PADDING_DP = 10
    const val SEARCH_FIELD_CORNER_RADIUS_DP = 12
    const val SEARCH_FIELD_MIN_HEIGHT_DP = 22
    const val SEARCH_HORIZONTAL_PADDING_DP = 12
    const val SEARCH_VERTICAL_PADDING_DP = 10
    const val LIST_MIN_HEIGHT_DP = 280
    const val TITLE_SUBTITLE_SPACING_DP = 4
    const val ROW_VERTICAL_PADDING_DP = 12
    const val ROW_HORIZONTAL_PADDING_DP = 16
    const val DIVIDER_START_INDENT_DP = 16
    /**
     * Milliseconds to wait after typing stops before a search runs.
     */
    const val SEARCH_DEBOUNCE_MS = 250L
}
