/*
 * Spacing, padding and background alphas for persona chips; a selected chip gets 0.12 alpha, lower
 * than the unselected 0.25.
 */
package com.sysatra.feature.socialpublish.ui

/**
 * Persona chip row layout constants.
 */
@Suppress("MagicNumber")
internal object PersonaChipLayout {
    const val ROW_SPACING_DP: Int = 8
    const val CHIP_HORIZONTAL_PADDING_DP: Int = 12
    const val CHIP_VERTICAL_PADDING_DP: Int = 6
    const val SELECTED_BACKGROUND_ALPHA: Float = 0.12f
    const val UNSELECTED_BACKGROUND_ALPHA: Float = 0.25f
}
