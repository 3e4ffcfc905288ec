/*
 * Dp sizes and durations for the segment copy page, grouped as progress header, content cards,
 * exit pill and toast. Times are in milliseconds: the toast lasts 2,000 ms, and navigation input
 * has a 350 ms cooldown.
 */
package com.sysatra.feature.socialpublish.ui

/** 正文段落复制页 dp / 时长常量。 */
internal object LongformSegmentCopyLayout {
    const val PROGRESS_TRACK_HEIGHT_DP = 4
    const val PROGRESS_HEADER_HORIZONTAL_DP = 16
    const val PROGRESS_HEADER_VERTICAL_DP = 12
    const val PROGRESS_HEADER_SPACING_DP = 8

    const val CONTENT_PADDING_DP = 16
    const val CONTENT_SPACING_DP = 12
    const val CARD_CORNER_RADIUS_DP = 12
    const val TITLE_ROW_PADDING_DP = 12
    const val TITLE_ROW_SPACING_DP = 8
    const val BOTTOM_BUTTON_SPACING_DP = 12

    const val EXIT_PILL_HORIZONTAL_DP = 12
    const val EXIT_PILL_VERTICAL_DP = 6
    const val EXIT_PILL_CORNER_RADIUS_DP = 16

    const val TOAST_TOP_DP = 8
    const val TOAST_HORIZONTAL_DP = 14
    const val TOAST_VERTICAL_DP = 8
    const val TOAST_DURATION_MS = 2_000L

    const val NAV_INPUT_COOLDOWN_MS = 350L
}
