/*
 * Fixed dp sizes for the generation progress card, where the 40 dp icon frame is 4 dp taller than
 * the icon.
 */
package com.sysatra.feature.socialpublish.ui

/** 长文生成进度卡片尺寸（dp）。 */
internal object LongformGenerationProgressLayout {
    const val CARD_MAX_WIDTH_DP = 300
    const val CARD_HORIZONTAL_INSET_DP = 32
    const val CARD_PADDING_DP = 24
    const val CARD_CORNER_RADIUS_DP = 20
    const val CONTENT_SPACING_DP = 14

    /** 图标区域的固定高度。 */
    const val ICON_FRAME_HEIGHT_DP = 40

    /** 当前阶段图标的显示尺寸（小于图框）。 */
    const val ICON_SIZE_DP = 36
}
