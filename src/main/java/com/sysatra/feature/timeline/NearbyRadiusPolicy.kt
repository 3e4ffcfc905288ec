/*
 * Picks a search radius by stepping up a fixed ladder, starting at the rung nearest the preferred
 * value, until the caller's hit test succeeds.
 */
package com.sysatra.feature.timeline

import kotlin.math.abs

object NearbyRadiusPolicy {
    val LADDER_METERS = listOf(100.0, 200.0, 350.0, 500.0)
    const val DEFAULT_METERS = 100.0
    const val MAXIMUM_METERS = 500.0

    fun resolveRadiusMeters(
        preferredMeters: Double = DEFAULT_METERS,
        hasHitAt: (Double) -> Boolean,
    ): Double {
        // Ties go to the lower rung. For example, a preferred 150 starts the search at 100.
        val startIndex = LADDER_METERS.indexOf(
            LADDER_METERS.minByOrNull { abs(it - preferredMeters) } ?: DEFAULT_METERS,
        ).coerceAtLeast(0)
        for (index in startIndex until LADDER_METERS.size) {
            val radius = LADDER_METERS[index]
            if (hasHitAt(radius)) return radius
        }
        // If no rung gets a hit, the maximum is returned anyway.
        return MAXIMUM_METERS
    }
}
