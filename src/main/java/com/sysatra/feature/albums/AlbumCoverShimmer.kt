/*
 * Gives a modifier an animated gradient background. An infinite transition moves a float from 0 to
 * 600, and that value places a three-stop horizontal gradient band. When disabled, the modifier
 * comes back unchanged and no transition is created.
 */
package com.sysatra.feature.albums

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun Modifier.albumCoverShimmer(enabled: Boolean): Modifier {
    if (!enabled) return this
    val transition = rememberInfiniteTransition(label = "album_cover_shimmer")
    // Linear easing with Restart moves the value at a steady 0.5 units per ms, then jumps back to
    // 0 every 1200 ms.
    val shimmerProgress by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 600f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            label = "album_cover_shimmer_offset",
        )
    // The band is 200 units wide and ends at the progress value. For example, 300 gives a band
    // from x=100 to x=300, with the edge colour clamped beyond it.
    val shimmerBrush =
        Brush.linearGradient(
            colors =
                listOf(
                    SysaTraColors.border.copy(alpha = 0.35f),
                    SysaTraColors.surface.copy(alpha = 0.65f),
                    SysaTraColors.border.copy(alpha = 0.35f),
                ),
            start = Offset(shimmerProgress - 200f, 0f),
            end = Offset(shimmerProgress, 0f),
        )
    return background(shimmerBrush)
}
