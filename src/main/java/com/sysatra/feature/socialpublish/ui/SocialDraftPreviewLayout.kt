/*
 * Holds the preview screen's spacing, sizes and counts as plain numbers. The _DP suffix marks
 * values in dp, and the one _FRACTION value is a share of width, so callers convert these units
 * themselves.
 */
package com.sysatra.feature.socialpublish.ui

internal object SocialDraftPreviewLayout {
    const val CONTENT_HORIZONTAL_PADDING_DP = 16
    const val CONTENT_VERTICAL_PADDING_DP = 12
    const val CONTENT_SPACING_DP = 10
    const val BODY_EDITOR_MIN_HEIGHT_DP = 120
    const val XHS_COVER_MAX_WIDTH_FRACTION = 0.58f
    const val DOUYIN_THUMB_WIDTH_DP = 84
    const val BACK_BUTTON_SIZE_DP = 32
    const val BACK_ICON_SIZE_DP = 22

    /** 可焦点字段的水平内边距。 */
    const val FIELD_HORIZONTAL_PADDING_DP = 12
    const val FIELD_VERTICAL_PADDING_DP = 8

    /** 复制按钮放大触控命中区下限,并用同值反推字段内为角标预留末端 inset。 */
    const val COPY_CONTROL_MIN_TAP_DP = 36
    /**
     * Defined from the tap minimum rather than as its own number, so the two always move together;
     * raising the minimum to 44 would also make the inset 44.
     */
    const val FIELD_COPY_ICON_INSET_DP = COPY_CONTROL_MIN_TAP_DP
    const val FIELD_MIN_HEIGHT_DP = 40
    const val FIELD_CORNER_RADIUS_DP = 8

    /** Caption hero zone 内边距。 */
    const val HERO_HORIZONTAL_PADDING_DP = 20
    const val HERO_VERTICAL_PADDING_DP = 24
    const val HERO_ELEMENT_SPACING_DP = 12
    const val HERO_ICON_SIZE_DP = 36
    const val HERO_BUTTON_MIN_HEIGHT_DP = 48
    const val HERO_CORNER_RADIUS_DP = 16
    const val CAPTION_SECTION_SPACING_DP = 8
    const val COPY_ICON_SIZE_DP = 15

    /** 草稿底部主/次操作的垂直间距。 */
    const val BOTTOM_ACTION_SPACING_DP = 12
    const val DELIVER_BUTTON_HEIGHT_DP = 44
    const val PLATFORM_PICKER_HEIGHT_DP = 32

    /** 朋友圈预览网格的列数与格距。 */
    const val MOMENTS_PREVIEW_COLUMNS = 3
    const val MOMENTS_PREVIEW_GRID_SPACING_DP = 4
}
