package com.sysatra.feature.socialpublish.ui

/** Layout metrics for the caption generation progress UI. */
internal object SocialCaptionGenerationProgressLayout {
    const val CARD_MAX_WIDTH_DP = 300
    const val CARD_HORIZONTAL_INSET_DP = 32
    const val CARD_CORNER_RADIUS_DP = 20
    const val CARD_PADDING_DP = 24
    const val CONTENT_SPACING_DP = 14
    /**
     * The 36dp icon sits in the 40dp ICON_FRAME_HEIGHT_DP frame, leaving 4dp of vertical slack.
     */
    const val ICON_SIZE_DP = 36
    /** Reserved vertical space for the stage icon, slightly taller than [ICON_SIZE_DP]. */
    const val ICON_FRAME_HEIGHT_DP = 40
}
