/*
 * Holds only constants: Dp sizes, plain Float and Int values, alpha factors, one ARGB color and
 * millisecond durations, none of them computed at runtime.
 */
package com.sysatra.feature.wishlist

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed layout, animation and color values of the photo deck. */
internal object DeckSpec {
    const val cardAspectRatio = 0.74f
    val cardHorizontalPadding: Dp = 16.dp

    val horizontalCommit: Dp = 96.dp

    val verticalDismiss: Dp = 160.dp

    val flyOut: Dp = 560.dp
    const val maxRotation = 7f

    const val visibleCards = 3
    val peek: Dp = 8.dp
    const val scaleStep = 0.06f
    const val secondaryAlpha = 0.75f

    const val hintAlpha = 0.92f

    val ghostSide: Dp = 56.dp
    val ghostIcon: Dp = 22.dp

    val closeSide: Dp = 36.dp

    val scrimHeight: Dp = 140.dp

    const val undoDisabledAlpha = 0.35f

    /**
     * The top byte 0xFF makes this color fully opaque.
     */
    val success = Color(0xFF34C759)
    const val noticeMillis = 2_400L

    /**
     * Typed Int, unlike the Long millisecond values around it.
     */
    const val browseFadeMillis = 280

    const val transitionMinimumMillis = 900L
}
