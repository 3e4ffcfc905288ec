/*
 * Defines the eight drag targets of a crop quad: four corners and four edge midpoints. position()
 * gives where a handle is drawn, and applyDelta() moves the matching corner or corners by a
 * normalized drag delta.
 */
package com.sysatra.feature.digitization

internal enum class CropHandle {
    TL,
    TR,
    BR,
    BL,
    TOP,
    RIGHT,
    BOTTOM,
    LEFT,
    ;

    /**
     * Edge handles sit at the midpoint of their two corners, so they stay centred as the corners
     * move.
     */
    fun position(q: NormalizedQuad): NormalizedQuad.PointN = when (this) {
        TL -> q.topLeft
        TR -> q.topRight
        BR -> q.bottomRight
        BL -> q.bottomLeft
        TOP -> mid(q.topLeft, q.topRight)
        RIGHT -> mid(q.topRight, q.bottomRight)
        BOTTOM -> mid(q.bottomRight, q.bottomLeft)
        LEFT -> mid(q.bottomLeft, q.topLeft)
    }

    /**
     * An edge handle shifts both of its corners by the same delta. No clamping happens here, so
     * points may leave 0..1.
     */
    fun applyDelta(q: NormalizedQuad, d: NormalizedQuad.PointN): NormalizedQuad = when (this) {
        TL -> q.copy(topLeft = shift(q.topLeft, d))
        TR -> q.copy(topRight = shift(q.topRight, d))
        BR -> q.copy(bottomRight = shift(q.bottomRight, d))
        BL -> q.copy(bottomLeft = shift(q.bottomLeft, d))
        TOP -> q.copy(topLeft = shift(q.topLeft, d), topRight = shift(q.topRight, d))
        RIGHT -> q.copy(topRight = shift(q.topRight, d), bottomRight = shift(q.bottomRight, d))
        BOTTOM -> q.copy(bottomRight = shift(q.bottomRight, d), bottomLeft = shift(q.bottomLeft, d))
        LEFT -> q.copy(topLeft = shift(q.topLeft, d), bottomLeft = shift(q.bottomLeft, d))
    }

    private fun shift(p: NormalizedQuad.PointN, d: NormalizedQuad.PointN): NormalizedQuad.PointN =
        NormalizedQuad.PointN(p.x + d.x, p.y + d.y)

    private fun mid(a: NormalizedQuad.PointN, b: NormalizedQuad.PointN): NormalizedQuad.PointN =
        NormalizedQuad.PointN((a.x + b.x) / 2f, (a.y + b.y) / 2f)
}
