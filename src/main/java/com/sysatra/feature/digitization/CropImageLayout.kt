/*
 * Fits an image inside a view while keeping its aspect ratio, then converts between normalized
 * quad coordinates and view pixels inside that centred content rectangle.
 */
package com.sysatra.feature.digitization

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal data class CropImageLayout(
    val contentLeft: Float,
    val contentTop: Float,
    val contentWidth: Float,
    val contentHeight: Float,
) {
    fun toView(p: NormalizedQuad.PointN): Offset = Offset(
        contentLeft + p.x * contentWidth,
        contentTop + p.y * contentHeight,
    )

    /**
     * Content size is floored at 1 to avoid division by zero on an empty layout.
     */
    fun toNormalizedDelta(drag: Offset): NormalizedQuad.PointN = NormalizedQuad.PointN(
        drag.x / contentWidth.coerceAtLeast(1f),
        drag.y / contentHeight.coerceAtLeast(1f),
    )

    companion object {
        fun from(viewSize: IntSize, imageW: Int, imageH: Int): CropImageLayout {
            val imgAspect = imageW.toFloat() / imageH.toFloat()
            val viewAspect = viewSize.width.toFloat() / viewSize.height.toFloat()
            // A wider image fills the width and is letterboxed vertically. For example, 3000x4000
            // in a 1080x1920 view gives height 1440 and top offset 240.
            return if (imgAspect > viewAspect) {
                val h = viewSize.width / imgAspect
                CropImageLayout(0f, (viewSize.height - h) / 2f, viewSize.width.toFloat(), h)
            } else {
                val w = viewSize.height * imgAspect
                CropImageLayout((viewSize.width - w) / 2f, 0f, w, viewSize.height.toFloat())
            }
        }
    }
}
