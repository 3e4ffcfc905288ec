/*
 * Holds fixed layout constants for the selection bar: button heights, the secondary label's line
 * limit, row spacing and bar padding, all in dp.
 */
package com.sysatra.feature.socialpublish.ui

internal object SocialPublishSelectionUi {
    const val PRIMARY_BUTTON_HEIGHT_DP = 44
    const val SECONDARY_BUTTON_HEIGHT_DP = 44
    const val SECONDARY_LABEL_MAX_LINES = 1
    const val SECONDARY_ROW_SPACING_DP = 12
    const val ACTION_ROW_SPACING_DP = 8
    const val BAR_HORIZONTAL_PADDING_DP = 16
    const val BAR_VERTICAL_PADDING_DP = 10
}
