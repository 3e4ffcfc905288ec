/*
 * Shared dp layout constants for the long-form background editor, the preview and the entry form,
 * covering scroll insets, picker chevrons and grouped form rows, sections and cards; all values
 * are plain integers in dp.
 */
package com.sysatra.feature.socialpublish.ui

/** 长文编辑区、预览及入口表单的 dp 布局常量。 */
object LongformLayoutSpec {
    const val BACKGROUND_EDITOR_MIN_HEIGHT_DP = 88

    /** 底部导航栏占位的滚动内边距。 */
    const val MAIN_TAB_BAR_SCROLL_INSET_DP = 96

    /** 预览滚动区额外底部内边距。 */
    const val PREVIEW_SCROLL_BOTTOM_INSET_DP = 48

    /** 全屏界面底部内边距。 */
    const val FULL_SCREEN_BOTTOM_INSET_DP = 24

    const val PICKER_CHEVRON_SIZE_DP = 12

    const val GROUPED_FIELD_LABEL_WIDTH_DP = 80

    const val GROUPED_ROW_VERTICAL_PADDING_DP = 11

    const val GROUPED_ROW_HORIZONTAL_PADDING_DP = 16

    const val GROUPED_SECTION_SPACING_DP = 18

    /** 分组小节标题下方间距。 */
    const val GROUPED_SECTION_TITLE_BOTTOM_DP = 6

    const val GROUPED_CARD_CORNER_RADIUS_DP = 10

    /** 入口滚动区额外底部内边距。 */
    const val ENTRY_SCROLL_BOTTOM_EXTRA_DP = 24
}
