package com.sysatra.feature.digitization

/**
 * Smooths the live preview outlines between frames so they don't jitter. Quads are paired by
 * index; a change in their count starts over from the new frame.
 */
object ScanPreviewQuadSmoother {
    /** Weight of the new frame. */
    private const val ALPHA = 0.5f

    private var last: List<NormalizedQuad> = emptyList()

    @Synchronized
    fun smooth(quads: List<NormalizedQuad>): List<NormalizedQuad> {
        val previous = last
        last = if (quads.size != previous.size) quads else quads.zip(previous) { q, p -> blend(p, q) }
        return last
    }

    @Synchronized
    fun reset() {
        last = emptyList()
    }

    private fun blend(p: NormalizedQuad, q: NormalizedQuad): NormalizedQuad = NormalizedQuad(
        topLeft = blend(p.topLeft, q.topLeft),
        topRight = blend(p.topRight, q.topRight),
        bottomRight = blend(p.bottomRight, q.bottomRight),
        bottomLeft = blend(p.bottomLeft, q.bottomLeft),
    )

    private fun blend(a: NormalizedQuad.PointN, b: NormalizedQuad.PointN) = NormalizedQuad.PointN(
        a.x + (b.x - a.x) * ALPHA,
        a.y + (b.y - a.y) * ALPHA,
    )
}
