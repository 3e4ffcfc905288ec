package com.sysatra.core.design.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles. The Material roles keep the Material 3 defaults; [material] is the set that
 * [SysaTraTheme] hands to MaterialTheme, so `SysaTraTypography.titleLarge` and
 * `MaterialTheme.typography.titleLarge` are the same style.
 */
object SysaTraTypography {
    val material: Typography = Typography()

    val titleLarge: TextStyle = material.titleLarge
    val titleMedium: TextStyle = material.titleMedium
    val bodySmall: TextStyle = material.bodySmall
    val labelLarge: TextStyle = material.labelLarge
    val labelMedium: TextStyle = material.labelMedium

    /** Small bold text inside a pill badge, as in UnseenCountBadge. */
    val badge: TextStyle = material.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
