/*
 * Draws the Live Photo mark on a Canvas and wraps it with a text label in a translucent pill. The
 * badge calls the glyph at a fixed 13.dp with its white default color, so all geometry scales from
 * that single size.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Live Photo mark: a small dot surrounded by two rings of twelve short arcs
 * at 30° spacing.
 */
@Composable
fun LivePhotoGlyph(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    iconSize: Dp = 12.dp,
) {
    Canvas(modifier.size(iconSize)) {
        // Half the shorter side: every radius below is a fraction of this, so the glyph stays
        // centred and inside the box.
        val s = size.minDimension / 2f
        // Stroke width tracks iconSize: at 12.dp it is 0.96.dp, half of which pushes the outer
        // ring's edge to 0.90 of s, still inside the canvas.
        val stroke = Stroke(width = iconSize.toPx() * 0.08f, cap = StrokeCap.Round)
        val o = center
        drawCircle(color, radius = s * 0.16f, center = o)
        for (frac in floatArrayOf(0.48f, 0.82f)) {
            val r = s * frac
            // Yields twelve angles from -90 to 240; -90 points straight up, so the first arc sits
            // at twelve o'clock.
            for (angle in -90 until 270 step 30) {
                // Rotating about the centre lets one arc definition, spanning -7° to +7°, serve
                // for every position, leaving 16° gaps between 14° arcs.
                rotate(angle.toFloat(), o) {
                    drawArc(
                        color = color,
                        startAngle = -7f,
                        sweepAngle = 14f,
                        useCenter = false,
                        topLeft = Offset(o.x - r, o.y - r),
                        size = Size(r * 2f, r * 2f),
                        style = stroke,
                    )
                }
            }
        }
    }
}

/** Pill badge for the Live viewer: the Live mark followed by the label. */
@Composable
fun LivePhotoViewerBadge(label: String, modifier: Modifier = Modifier) {
    // Semi-transparent black keeps the white glyph and text readable over any photo.
    Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = 0.45f)) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            LivePhotoGlyph(iconSize = 13.dp)
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
