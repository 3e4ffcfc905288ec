/*
 * Draws the scan camera's overlay of detected prints on a full-size Canvas. QuadOverlay converts
 * the Dp canvas size to pixels and the lock progress to a found flag, then hands off to
 * ScanCameraOverlay. That function maps each normalized quad to view points and draws its outline
 * and corner brackets. Depending on phase, it may also draw a dimmed exterior, a moving scan band,
 * and a numbered badge or check mark at the quad's centre.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.sysatra.core.design.theme.SysaTraColors

// ─── Wire frame overlay ───────────────────────────────────────────────────────

@Composable
fun ScanCameraOverlay(
    phase: ScanCameraPhase,
    quads: List<NormalizedQuad>,
    found: Boolean,
    scale: Float,
    viewSize: IntSize,
    bandPosition: Float,
) {
    // Nothing is drawn before the view has been measured or while no quad is detected.
    if (viewSize.width == 0 || quads.isEmpty()) return

    // Single-print mode holds only when there is exactly one quad and the phase is Capturing or
    // Done. Every other case counts as multi, including one quad while Preparing or Searching.
    val multi = quads.size >= 2 || (quads.size == 1 && phase != ScanCameraPhase.Capturing && phase != ScanCameraPhase.Done)

    // Outlines turn green once capturing starts, or while searching after the lock completes.
    // Otherwise they are translucent white.
    val lineColor = when {
        phase == ScanCameraPhase.Capturing || phase == ScanCameraPhase.Done -> SysaTraColors.success
        phase == ScanCameraPhase.Searching && found -> SysaTraColors.success
        else -> Color.White.copy(alpha = 0.9f)
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // ── Draw per-print outlines ──────────────────────────────────────────
        val quadsToShow = if (multi) quads else listOf(quads.first())
        quadsToShow.forEachIndexed { index, quad ->
            val pts = ScanAspectFill.quadToViewPoints(quad, scale, viewSize)
            // Quads whose mapping does not yield four corners are skipped, because every drawing
            // step below indexes exactly four points.
            if (pts.size != 4) return@forEachIndexed

            // Dim exterior only in single-print mode
            if (!multi) {
                Path().apply {
                    // Even-odd filling leaves the quad's interior unfilled, since it lies inside
                    // both the full-canvas rectangle and the quad. Only the area outside the print
                    // is darkened.
                    fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd
                    addRect(androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height))
                    moveTo(pts[0].x, pts[0].y); lineTo(pts[1].x, pts[1].y)
                    lineTo(pts[2].x, pts[2].y); lineTo(pts[3].x, pts[3].y); close()
                }.also { drawPath(it, Color.Black.copy(alpha = if (phase == ScanCameraPhase.Searching) 0.34f else 0.5f)) }
            }

            // Quad outline
            val outline = Path().apply {
                moveTo(pts[0].x, pts[0].y); lineTo(pts[1].x, pts[1].y)
                lineTo(pts[2].x, pts[2].y); lineTo(pts[3].x, pts[3].y); close()
            }
            // The stroke width is in pixels, as are the other sizes here, so they do not scale
            // with screen density.
            drawPath(outline, color = lineColor, style = Stroke(width = if (phase == ScanCameraPhase.Searching) 2.5f else 3f))

            // Corner brackets
            drawCornerBrackets(pts, lineColor, 22f)

            // Scan band while capturing
            if (phase == ScanCameraPhase.Capturing) drawScanBand(pts, bandPosition)

            // Centre label
            val cx = pts.map { it.x }.average().toFloat()
            // The label centre is the mean of the four corners. For corners (0,0), (100,0),
            // (100,50) and (0,50), it is (50,25).
            val cy = pts.map { it.y }.average().toFloat()

            // Done replaces any badge with a check mark. In single-print Capturing, the badge
            // shows 1.
            if (phase == ScanCameraPhase.Done) {
                // Green check mark
                drawCircle(SysaTraColors.success, radius = 30f, center = Offset(cx, cy))
                val mark = Path().apply {
                    moveTo(cx - 12f, cy + 2f); lineTo(cx - 3f, cy + 12f); lineTo(cx + 14f, cy - 10f)
                }
                drawPath(mark, Color.White, style = Stroke(width = 4.5f, cap = StrokeCap.Round))
            } else if (multi || phase == ScanCameraPhase.Capturing) {
                // Numbered badge
                drawCircle(SysaTraColors.primary, radius = 14f, center = Offset(cx, cy))
                // Text is drawn through the platform canvas with an Android Paint. The baseline
                // sits 10px below the centre so the 28px digit roughly centres in the 14px-radius
                // circle.
                drawContext.canvas.nativeCanvas.drawText(
                    (index + 1).toString(),
                    cx, cy + 10f,
                    android.graphics.Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 28f
                        textAlign = android.graphics.Paint.Align.CENTER
                        isFakeBoldText = true
                    }
                )
            }
        }
    }
}

/**
 * The camera screen's outline layer over a [canvasWidth]×[canvasHeight] preview: the quads are
 * mapped with the analyzer's [bufferAspect], outlines turn green once the lock is complete, and
 * [sweep] places the scan band while capturing.
 */
@Composable
internal fun QuadOverlay(
    quads: List<NormalizedQuad>,
    phase: ScanCameraPhase,
    lockProgress: Float,
    bufferAspect: Float,
    sweep: Float,
    canvasWidth: Dp,
    canvasHeight: Dp,
) {
    // The Dp size is rounded to whole pixels with the current density, matching the pixel
    // coordinates ScanCameraOverlay draws in.
    val viewSize = with(LocalDensity.current) { IntSize(canvasWidth.roundToPx(), canvasHeight.roundToPx()) }
    ScanCameraOverlay(
        phase = phase,
        quads = quads,
        found = lockProgress >= 1f,
        scale = bufferAspect,
        viewSize = viewSize,
        bandPosition = sweep,
    )
}

private fun DrawScope.drawScanBand(pts: List<Offset>, bandPos: Float) {
    val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
    val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
    // The band moves across the quad's bounding box, from the top at 0 to the bottom at 1. With
    // minY 100, maxY 300 and bandPos 0.25, y is 150.
    val y = minY + (maxY - minY) * bandPos
    // The band is drawn 35px above and below the line, fading from transparent to green and back.
    // It spans the bounding-box width rather than the quad's edges.
    val half = 35f
    drawRect(
        brush = Brush.verticalGradient(
            listOf(SysaTraColors.success.copy(alpha = 0f), SysaTraColors.success.copy(alpha = 0.45f), SysaTraColors.success.copy(alpha = 0f)),
            startY = y - half, endY = y + half
        ),
        topLeft = Offset(minX, y - half),
        size = Size(maxX - minX, half * 2)
    )
    drawLine(Color.White.copy(alpha = 0.95f), Offset(minX, y), Offset(maxX, y), strokeWidth = 2.5f)
}

private fun DrawScope.drawCornerBrackets(pts: List<Offset>, color: Color, len: Float) {
    val sw = 3.5f
    for (i in pts.indices) {
        val p = pts[i]
        // Adding 3 modulo 4 gives the previous corner without going negative. This relies on
        // exactly four points.
        val prev = pts[(i + 3) % 4]
        val next = pts[(i + 1) % 4]
        val toP = Offset(prev.x - p.x, prev.y - p.y)
        val toN = Offset(next.x - p.x, next.y - p.y)
        // Each arm is the unit vector toward a neighbour scaled to len. From (0,0) toward (100,0)
        // with len 22, the arm ends at (22,0). The floor of 1 prevents division by zero when
        // corners coincide.
        val dP = toP.getDistance().coerceAtLeast(1f)
        val dN = toN.getDistance().coerceAtLeast(1f)
        drawLine(color, p, Offset(p.x + toP.x / dP * len, p.y + toP.y / dP * len), strokeWidth = sw)
        drawLine(color, p, Offset(p.x + toN.x / dN * len, p.y + toN.y / dN * len), strokeWidth = sw)
    }
}
