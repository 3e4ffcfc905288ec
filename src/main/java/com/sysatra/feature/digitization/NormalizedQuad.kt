package com.sysatra.feature.digitization

import kotlin.math.max

/**
 * Perspective-correction quad in **normalized** coordinates (0..1, top-left
 * origin).
 */
data class NormalizedQuad(
    val topLeft: PointN = PointN(0.06f, 0.06f),
    val topRight: PointN = PointN(0.94f, 0.06f),
    val bottomRight: PointN = PointN(0.94f, 0.94f),
    val bottomLeft: PointN = PointN(0.06f, 0.94f),
) {
    data class PointN(val x: Float, val y: Float)

    /**
     * Corners run clockwise around the perimeter; normalizedArea relies on this order, and any
     * other order would not trace the quad's outline.
     */
    val points: List<PointN> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    /** Return a copy with every corner clamped to the 0..1 unit square. */
    fun clamped(): NormalizedQuad {
        /**
         * Each axis is clamped on its own, and corners are not reordered.
         */
        fun c(p: PointN) = PointN(p.x.coerceIn(0f, 1f), p.y.coerceIn(0f, 1f))
        return NormalizedQuad(c(topLeft), c(topRight), c(bottomRight), c(bottomLeft))
    }

    /** Shoelace area of the quad in normalized units. */
    fun normalizedArea(): Float {
        val pts = points
        var a = 0f
        for (i in pts.indices) {
            // Wraps the last corner back to the first. The abs below makes the area independent of
            // winding; the default quad gives 0.88 × 0.88 = 0.7744.
            val j = (i + 1) % 4
            a += pts[i].x * pts[j].y - pts[j].x * pts[i].y
        }
        return kotlin.math.abs(a) * 0.5f
    }

    /** Axis-aligned bounding box of the quad in normalized top-left coordinates. */
    fun boundingRect(): ScanMultiPhotoDetector.NormalizedRect {
        val xs = points.map { it.x }
        val ys = points.map { it.y }
        return ScanMultiPhotoDetector.NormalizedRect(
            xs.min(),
            ys.min(),
            xs.max() - xs.min(),
            ys.max() - ys.min(),
        )
    }

    /**
     * Aspect ratio (≥ 1) of the quad's bounding box; 1 when the box is empty.
     */
    fun boundingAspectRatio(): Float {
        val box = boundingRect()
        // Guards against division by zero for a collapsed box. A 0.88 × 0.44 box gives 2.
        if (box.width <= 0f || box.height <= 0f) return 1f
        return max(box.width / box.height, box.height / box.width)
    }

    /** Largest misalignment between the paired corners of any side. */
    fun skew(): Float {
        // Zero for an axis-aligned rectangle such as the default quad.
        val topDelta = kotlin.math.abs(topLeft.y - topRight.y)
        val bottomDelta = kotlin.math.abs(bottomLeft.y - bottomRight.y)
        val leftDelta = kotlin.math.abs(topLeft.x - bottomLeft.x)
        val rightDelta = kotlin.math.abs(topRight.x - bottomRight.x)
        return maxOf(topDelta, bottomDelta, leftDelta, rightDelta)
    }

    companion object {
        /**
         * The full frame inset by [inset] on every side.
         */
        fun defaultInset(inset: Float = 0.06f) = NormalizedQuad(
            topLeft = PointN(inset, inset),
            topRight = PointN(1f - inset, inset),
            bottomRight = PointN(1f - inset, 1f - inset),
            bottomLeft = PointN(inset, 1f - inset),
        )
    }
}
