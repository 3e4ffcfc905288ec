/*
 * Holds the dp sizes for the caption picker sheet as plain Int constants, so each use site
 * converts them to Dp itself; the object has no logic and no value here depends on another.
 */
package com.sysatra.feature.socialpublish.ui

/** Layout metrics for the caption picker sheet. */
internal object SocialCaptionPickerLayout {
    const val SHEET_TOP_CORNER_RADIUS_DP = 20
    const val SHEET_HANDLE_WIDTH_DP = 36
    const val SHEET_HANDLE_HEIGHT_DP = 4
    const val SECTION_SPACING_DP = 20
    const val CONTENT_PADDING_DP = 16
    const val TITLE_SECTION_SPACING_DP = 6
    const val BODY_CARD_CORNER_RADIUS_DP = 12
    const val TITLE_CARD_CORNER_RADIUS_DP = 10
    const val TITLE_CARD_HORIZONTAL_PADDING_DP = 10
    const val TITLE_CARD_VERTICAL_PADDING_DP = 8
    const val HASHTAG_CHIP_HORIZONTAL_PADDING_DP = 10
    const val HASHTAG_CHIP_VERTICAL_PADDING_DP = 6
    const val HASHTAG_CHIP_SPACING_DP = 8
    const val BOTTOM_SECTION_TOP_PADDING_DP = 8
    const val COMPACT_BUTTON_HEIGHT_DP = 44
    const val BOTTOM_ACTION_SPACING_DP = 8
    /**
     * A selected card's border is 2 dp against the default 1 dp, so selection shows as an outline
     * twice as thick.
     */
    const val SELECTED_BORDER_WIDTH_DP = 2
    const val DEFAULT_BORDER_WIDTH_DP = 1
    const val CHECK_ICON_SIZE_DP = 18
}
