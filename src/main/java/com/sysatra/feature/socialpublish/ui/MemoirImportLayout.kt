/*
 * Fixed layout numbers for the memoir import overlay: a three-column grid, paddings, corner radii
 * and one alpha, with every size in dp.
 */
package com.sysatra.feature.socialpublish.ui

/**
 * Social-publishing memoir overlay layout policy.
 */
@Suppress("MagicNumber")
internal object MemoirImportLayout {
    /**
     * With 8 dp between items, each row of three cells spends 16 dp on its two inner gaps.
     */
    const val COLUMN_COUNT: Int = 3
    const val INTER_ITEM_SPACING_DP: Int = 8
    const val ROW_SPACING_DP: Int = 6
    const val LIST_HORIZONTAL_PADDING_DP: Int = 16
    const val LIST_VERTICAL_PADDING_DP: Int = 8
    const val CARD_INNER_PADDING_DP: Int = 14
    const val SECTION_SPACING_DP: Int = 12
    const val SECTION_GAP_DP: Int = 12
    const val PRIMARY_BUTTON_HEIGHT_DP: Int = 40
    const val CHECKMARK_SIZE_DP: Int = 20
    const val CHECKMARK_PADDING_DP: Int = 6
    const val CARD_CORNER_RADIUS_DP: Int = 12
    const val CELL_CORNER_RADIUS_DP: Int = 10
    const val SELECTION_STROKE_WIDTH_DP: Int = 3
    const val DIMMED_OVERLAY_ALPHA: Float = 0.12f
}
