/*
 * Draws a loading placeholder for a photo timeline. It lays out a column of sections, and each
 * section has an optional short header bar and then rows of square tiles. Every bar and tile gets
 * its fill from the private shimmer modifier, which animates a gradient band sideways across it.
 */
package com.sysatra.feature.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@Composable
fun TimelineSkeletonGrid(
    modifier: Modifier = Modifier,
    sectionCount: Int = 3,
    photosPerRow: Int = 2,
    showHeaders: Boolean = true,
) {
    Column(
        modifier = modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // If sectionCount is zero or negative, nothing is drawn. photosPerRow counts rows per
        // section, not tiles per row, so the defaults give 3 sections × 2 rows × 3 tiles = 18
        // tiles.
        repeat(sectionCount) { section ->
            if (showHeaders) {
                SkeletonSectionHeader()
            }
            repeat(photosPerRow) {
                SkeletonPhotoRow()
            }
            // Adds a spacer only between sections, so no gap follows the last one. This 8dp adds
            // to the column's own 10dp spacing on each side of the spacer.
            if (section != sectionCount - 1) {
                Box(modifier = Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun SkeletonSectionHeader() {
    // The bar spans 38% of the width left after padding. It is clipped before the shimmer is
    // applied, so the gradient keeps the rounded corners.
    Box(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth(0.38f)
            .height(14.dp)
            .clip(RoundedCornerShape(4.dp))
            .shimmerPlaceholder(),
    )
}

@Composable
private fun SkeletonPhotoRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each row has three tiles. Equal weight plus a 1:1 aspect ratio turns each tile into a
        // square that takes one third of the row width, less the two 4dp gaps.
        repeat(3) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(SysaTraRadius.sm))
                    .shimmerPlaceholder(),
            )
        }
    }
}

// Moving linear gradient that sweeps a highlight band horizontally across the placeholder.
@Composable
private fun Modifier.shimmerPlaceholder(): Modifier {
    // Each placeholder that uses this modifier remembers its own infinite transition.
    val transition = rememberInfiniteTransition(label = "timeline_skeleton_shimmer")
    // The offset runs from 0 to 600 px in 1.2 s, then jumps back to 0. This moves the 200 px band
    // from x −200..0 to x 400..600. With the default clamping, areas to the right of the band show
    // the base color.
    val shimmerOffset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_offset",
    )
    val baseColor = SysaTraColors.border
    val highlightColor = SysaTraColors.surface.copy(alpha = 0.65f)

    return this.background(
        brush = Brush.linearGradient(
            colors = listOf(baseColor, highlightColor, baseColor),
            start = Offset(shimmerOffset - 200f, 0f),
            end = Offset(shimmerOffset, 0f),
        ),
    )
}
