/*
 * Turns drag deltas into an axis lock and decides whether a leftward horizontal drag should
 * expand. The lock stays Undecided until travel on either axis reaches 16, then stays fixed.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoryTimelineExpandGesture {
    enum class AxisLock {
        Undecided,
        Horizontal,
        Vertical,
    }

    fun axisLock(dx: Float, dy: Float, previous: AxisLock): AxisLock {
        if (previous != AxisLock.Undecided) return previous
        val absDx = kotlin.math.abs(dx)
        val absDy = kotlin.math.abs(dy)
        val travel = maxOf(absDx, absDy)
        if (travel < axisLockDistance) return AxisLock.Undecided
        // When both axes have travelled equally, the lock goes to Vertical.
        return if (absDx > absDy) AxisLock.Horizontal else AxisLock.Vertical
    }

    /**
     * Needs a horizontal lock and more than 36 of leftward travel.
     */
    fun shouldExpand(dx: Float, axisLock: AxisLock): Boolean =
        axisLock == AxisLock.Horizontal && dx < -horizontalThreshold

    const val axisLockDistance: Float = 16f
    const val horizontalThreshold: Float = 36f
    const val minimumDistance: Float = 16f
}
