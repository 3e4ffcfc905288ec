/*
 * Holds layout sizes as plain Int constants that stand for dp. Callers must convert them with
 * `.dp`, as the chip items do for their padding and border width.
 */
package com.sysatra.feature.socialpublish.ui

/** 캡션 생성 시트의 레이아웃 치수 (단위: dp). */
internal object SocialCaptionGenerationLayout {
    const val CARD_PADDING_DP = 12
    const val CARD_CORNER_RADIUS_DP = 12
    const val FUN_PICKER_HEIGHT_DP = 32
    const val SECTION_SPACING_DP = 12
    const val CHECK_ICON_SIZE_DP = 18
    const val CHIP_VERTICAL_PADDING_DP = 7
    const val CHIP_HORIZONTAL_PADDING_DP = 12
    const val CHIP_SPACING_DP = 8
    const val SELECTED_BORDER_WIDTH_DP = 2
    const val DEFAULT_BORDER_WIDTH_DP = 1
    const val USE_BUTTON_HEIGHT_DP = 44
}
