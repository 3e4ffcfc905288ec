/*
 * Holds fixed sizes and alpha fractions for the caption publish history detail screen, so its
 * cards, chips, photo rows and spacing share one source. Values ending in DP are plain ints that
 * the caller must turn into dp. Alphas are fractions from 0 to 1.
 */
package com.sysatra.feature.socialpublish.ui

internal object CaptionPublishHistoryDetailLayout {

    const val SCREEN_HORIZONTAL_PADDING_DP = 12

    const val SCROLL_BOTTOM_EXTRA_DP = 80

    const val SECTION_SPACING_DP = 20

    const val INNER_SECTION_SPACING_DP = 12

    const val CARD_INNER_PADDING_DP = 14

    const val CARD_CORNER_RADIUS_DP = 12

    const val CARD_BORDER_ALPHA = 0.2f

    const val PHOTO_ROW_SPACING_DP = 8

    const val HASHTAG_CHIP_SPACING_DP = 8

    const val HASHTAG_CHIP_HORIZONTAL_PADDING_DP = 10

    const val HASHTAG_CHIP_VERTICAL_PADDING_DP = 6

    const val HASHTAG_CHIP_BG_ALPHA = 0.12f

    const val VARIANT_ITEM_PADDING_DP = 10

    const val VARIANT_ITEM_BG_ALPHA = 0.06f

    const val SUMMARY_CAPTION_CORNER_RADIUS_DP = 10

    const val SUMMARY_CAPTION_BG_ALPHA = 0.08f

    const val MISSING_THUMB_ALPHA = 0.12f
}
