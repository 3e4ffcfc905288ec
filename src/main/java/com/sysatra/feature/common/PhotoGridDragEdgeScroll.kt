/*
 * Converts a pointer Y in the visible viewport into a signed auto-scroll speed while dragging:
 * negative inside the top band, positive inside the bottom band, zero between.
 */
package com.sysatra.feature.common

/** Maps a pointer Y in the **visible** viewport band to a grid scroll velocity. */
object PhotoGridDragEdgeScroll {
    const val DEFAULT_EDGE_INSET_PX: Float = 80f
    const val DEFAULT_MIN_SPEED_PX: Float = 4f
    const val DEFAULT_MAX_SPEED_PX: Float = 16f

    fun velocityForVisibleY(
        visibleY: Float,
        viewportHeight: Float,
        edgeInset: Float = DEFAULT_EDGE_INSET_PX,
        minSpeed: Float = DEFAULT_MIN_SPEED_PX,
        maxSpeed: Float = DEFAULT_MAX_SPEED_PX,
        topInset: Float = 0f,
        bottomInset: Float = 0f,
    ): Float {
        // Guards the later divisions by edgeInset and an empty viewport; both give no scrolling.
        if (viewportHeight <= 0f || edgeInset <= 0f) return 0f
        val topBoundary = topInset + edgeInset
        val bottomBoundary = viewportHeight - bottomInset - edgeInset
        return when {
            visibleY < topBoundary -> {
                // With defaults and no insets, y=40 gives t=0.5, so speed is -(4+12*0.5)=-10; t is
                // clamped at 1 past the edge.
                val t = ((topBoundary - visibleY) / edgeInset).coerceIn(0f, 1f)
                -(minSpeed + (maxSpeed - minSpeed) * t)
            }
            visibleY > bottomBoundary -> {
                val t = ((visibleY - bottomBoundary) / edgeInset).coerceIn(0f, 1f)
                minSpeed + (maxSpeed - minSpeed) * t
            }
            else -> 0f
        }
    }
}
