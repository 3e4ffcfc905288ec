/*
 * Dp spacing and alpha values for Markdown preview layout; the alphas are 0 to 1 fractions, 12%
 * for placeholders and 35% for quote bars.
 */
package com.sysatra.feature.socialpublish.ui

/** Markdown 预览排版的 dp 常量。 */
internal object LongformPreviewLayout {
    const val CONTENT_PADDING_DP = 16
    const val SECTION_SPACING_DP = 12
    const val IMAGE_CORNER_RADIUS_DP = 8
    const val IMAGE_CAPTION_SPACING_DP = 6
    const val QUOTE_BAR_WIDTH_DP = 3
    const val QUOTE_BAR_SPACING_DP = 10
    const val IMAGE_PLACEHOLDER_HEIGHT_DP = 160
    const val HEADING_TOP_PADDING_DP = 8
    const val DIVIDER_VERTICAL_PADDING_DP = 4

    const val PLACEHOLDER_ALPHA = 0.12f
    const val QUOTE_BAR_ALPHA = 0.35f
}
