/*
 * Opacity constants for questionnaire visuals, inlined at compile time as const vals.
 */
package com.sysatra.feature.socialpublish.domain

/** 问卷视觉参数 */
object QuestionnaireLayout {
    /** 进度条背景不透明度 */
    const val PROGRESS_BAR_BACKGROUND_OPACITY: Float = 0.2f

    /** 选中卡片填充 / 描边不透明度 */
    const val SELECTED_CARD_BACKGROUND_OPACITY: Float = 0.08f
    /**
     * The border opacity matches the chip's 0.3; only the fills differ.
     */
    const val SELECTED_CARD_BORDER_OPACITY: Float = 0.3f

    /** 标签选中填充 / 描边不透明度 */
    const val SELECTED_CHIP_BACKGROUND_OPACITY: Float = 0.12f
    const val SELECTED_CHIP_BORDER_OPACITY: Float = 0.3f
}
