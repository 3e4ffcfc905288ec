/*
 * Maps normalized quad corners onto a view whose buffer is scaled to fill it and centred, with
 * overflow cropped, so an overlay lines up with the preview.
 */
package com.sysatra.feature.digitization

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * 按等比填充、居中裁切的幾何，將歸一化四角映射為畫布坐標。
 */
object ScanAspectFill {
    fun quadToViewPoints(
        quad: NormalizedQuad,
        bufferAspect: Float,
        viewSize: IntSize,
    ): List<Offset> {
        // A zero-sized view or a non-positive aspect returns no points, so the caller draws
        // nothing.
        if (viewSize.width == 0 || viewSize.height == 0 || bufferAspect <= 0f) return emptyList()
        // Corners go clockwise from top-left, ready to be drawn as a closed path.
        val order = listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
        return order.map { p -> mapPoint(p, bufferAspect, viewSize) }
    }

    private fun mapPoint(
        p: NormalizedQuad.PointN,
        aspect: Float,
        size: IntSize,
    ): Offset {
        val vw = size.width.toFloat()
        val vh = size.height.toFloat()
        var drawW = vw
        // The aspect is width over height. The buffer is first fit to the view width; if it would
        // then be shorter than the view, it is fit to the height. For example, a 1000×800 view
        // with aspect 0.75 draws 1000×1333, top -266.7, so y=0.5 maps to 400.
        var drawH = drawW / aspect
        if (drawH < vh) {
            drawH = vh
            drawW = drawH * aspect
        }
        val left = (vw - drawW) / 2f
        val top = (vh - drawH) / 2f
        return Offset(
            x = left + (p.x * drawW),
            y = top + (p.y * drawH),
        )
    }
}
