/*
 * Maps the SysaTraColors palette onto a Material 3 light colour scheme, then applies that scheme
 * and SysaTraTypography's Material typography around any composable content passed to
 * SysaTraTheme, so Material components take the app's tones.
 */
package com.sysatra.core.design.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * surface takes Background rather than Surface, so Material surfaces blend with the screen
 * backdrop, while white Surface goes to surfaceContainer and to onPrimary, onSecondary and
 * onError; roles left unset keep lightColorScheme's defaults.
 */
private val SysaTraLightColorScheme: ColorScheme = lightColorScheme(
    primary              = SysaTraColors.Primary,
    onPrimary            = SysaTraColors.Surface,
    primaryContainer     = SysaTraColors.PrimarySubtle,
    onPrimaryContainer   = SysaTraColors.TextPrimary,

    secondary            = SysaTraColors.Secondary,
    onSecondary          = SysaTraColors.Surface,
    secondaryContainer   = SysaTraColors.SecondarySubtle,
    onSecondaryContainer = SysaTraColors.TextPrimary,

    tertiary             = SysaTraColors.Accent,
    onTertiary           = SysaTraColors.TextPrimary,

    background           = SysaTraColors.Background,
    onBackground         = SysaTraColors.TextPrimary,

    surface              = SysaTraColors.Background,
    onSurface            = SysaTraColors.TextPrimary,
    onSurfaceVariant     = SysaTraColors.TextSecondary,

    error                = SysaTraColors.Error,
    onError              = SysaTraColors.Surface,

    outline              = SysaTraColors.TextTertiary,
    outlineVariant       = SysaTraColors.Border,

    surfaceContainer     = SysaTraColors.Surface,
)

/**
 * Built once at file load, the same scheme serves every call.
 */
@Composable
fun SysaTraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SysaTraLightColorScheme,
        typography  = SysaTraTypography.material,
        content     = content,
    )
}
