package com.sysatra.feature.socialpublish.ui

/**
 * 示例编辑器常量 — 风格标签与范例列表卡片。
 */
object StyleExamplesEditorSpec {
    /** 标签垂直 padding（小于水平）。 */
    const val TAG_VERTICAL_PADDING_DP = 2

    /** 标签水平 padding。 */
    const val TAG_HORIZONTAL_PADDING_DP = 4

    /** 标签图标尺寸。 */
    const val TAG_ICON_SIZE_DP = 14

    /** 标签图标与文字间距。 */
    const val TAG_ICON_SPACING_DP = 4

    /** 移除、下拉、添加按钮图标尺寸。 */
    const val REMOVE_ICON_SIZE_DP = 20
    /**
     * The dropdown and add icons are 18 dp, slightly smaller than the 20 dp remove icon above.
     */
    const val DROPDOWN_ICON_SIZE_DP = 18
    const val ADD_ICON_SIZE_DP = 18

    /** 范例卡片圆角。 */
    const val CARD_CORNER_RADIUS_DP = 12

    /** 范例卡片内边距。 */
    const val CARD_INNER_PADDING_DP = 12

    /** 范例卡片内容间距。 */
    const val CARD_CONTENT_SPACING_DP = 8

    /** 范例卡片之间间距。 */
    const val CARD_SPACING_DP = 10

    /** placeholder 文本 alpha。 */
    const val PLACEHOLDER_ALPHA = 0.7f

    /** 卡片描边宽度。 */
    const val CARD_BORDER_WIDTH_DP = 1

    /** 卡片描边 alpha。 */
    const val CARD_BORDER_ALPHA = 0.5f

    /** 范例文本最小/最大行数。 */
    const val EXAMPLE_MIN_LINES = 2
    /**
     * Keep this at or above EXAMPLE_MIN_LINES so the allowed line range stays valid.
     */
    const val EXAMPLE_MAX_LINES = 6
}
