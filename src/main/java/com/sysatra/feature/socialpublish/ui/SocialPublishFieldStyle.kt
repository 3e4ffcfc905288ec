/*
 * Holds shared colors and dp sizes for social publish input fields. Sizes are plain Ints that
 * callers turn into dp.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.graphics.Color

import com.sysatra.core.design.theme.SysaTraColors

object SocialPublishFieldStyle {
    val Fill: Color = SysaTraColors.surface

    /**
     * Uses the theme border color at 35% alpha, so the outline stays faint against Fill.
     */
    val Hairline: Color = SysaTraColors.border.copy(alpha = 0.35f)

    const val CORNER_DP = 12
    const val MIN_FIELD_HEIGHT_DP = 64
    const val EMOJI_BOX_DP = 64
    const val EMOJI_PADDING_DP = 8
    const val FIELD_ELEVATION_DP = 1
    const val NAME_HORIZONTAL_PADDING_DP = 14
    const val NAME_VERTICAL_PADDING_DP = 12
    const val ROW_SPACING_DP = 12

    /**
     * Uses the tertiary text color at 40% alpha, making placeholder text lighter than entered
     * text.
     */
    val Placeholder: Color = SysaTraColors.textTertiary.copy(alpha = 0.4f)
}
