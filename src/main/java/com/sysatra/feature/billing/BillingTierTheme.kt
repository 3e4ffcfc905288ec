package com.sysatra.feature.billing

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.sysatra.core.design.theme.SysaTraColors

/** Per-tier accent colors. */
internal fun tierAccentColor(tierId: String): Color = when (tierId) {
    "plus" -> Color(0xFFB86B45)
    "premium" -> Color(0xFFA67C00)
    "family" -> Color(0xFF3D6B6E)
    else -> SysaTraColors.textTertiary
}

/** The top accent ribbon. Upgrade uses a fixed gradient; a tier fades its accent color to 85% alpha. */
internal fun tierRibbonBrush(tierId: String, isUpgrade: Boolean): Brush =
    if (isUpgrade) {
        // Upgrade ignores tierId, so every tier shows this same gradient.
        Brush.linearGradient(listOf(Color(0xFFC17A45), Color(0xFF8B4E2A)))
    } else {
        val color = tierAccentColor(tierId)
        // Unknown tiers fade the tertiary text color, e.g. alpha 1.0 down to 0.85.
        Brush.linearGradient(listOf(color, color.copy(alpha = 0.85f)))
    }
