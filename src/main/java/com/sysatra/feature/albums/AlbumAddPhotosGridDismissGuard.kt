package com.sysatra.feature.albums

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Pure policy for album add-photos grid dismissal.
 */
object AlbumAddPhotosGridDismissGuard {

    /** Minimum fling velocity in px/s. */
    const val MinFlingVelocityPxPerSec = 200f

    /** Claims a drag once it passes the touch slop, moves downward and is at least as vertical as horizontal. */
    fun shouldClaimDownwardDrag(totalX: Float, totalY: Float, touchSlop: Float): Boolean {
        // Slop is tested against straight-line distance: totalX 3, totalY 4 gives 5, which passes
        // a slop of 4 though neither axis alone does.
        val dist = kotlin.math.hypot(totalX.toDouble(), totalY.toDouble()).toFloat()
        // A 45° drag counts as vertical; zero or upward totalY never claims.
        return dist > touchSlop && totalY > 0f && kotlin.math.abs(totalY) >= kotlin.math.abs(totalX)
    }

    /** True when the velocity's magnitude reaches [MinFlingVelocityPxPerSec]. */
    fun shouldFling(scrollVelocityPxPerSec: Float): Boolean =
        kotlin.math.abs(scrollVelocityPxPerSec) >= MinFlingVelocityPxPerSec

    /**
     * Grid scroll delta for a finger movement: the opposite sign of the finger's dy.
     */
    fun gridScrollDeltaForFinger(fingerDy: Float): Float = -fingerDy

    /** Whether a point lies in any of the given cell frames. */
    fun pointerHitsCell(point: Offset, cellFrames: Iterable<Rect>): Boolean =
        cellFrames.any { it.contains(point) }
}
