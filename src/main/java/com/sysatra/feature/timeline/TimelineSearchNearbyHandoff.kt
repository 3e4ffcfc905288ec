/*
 * Holds at most one pending location anchor: request overwrites any earlier one, takePending
 * returns it and clears it so it is consumed once, and peekPending reads it without clearing.
 */
package com.sysatra.feature.timeline

/**
 * One-shot handoff of a location anchor to Search nearby mode.
 */
object TimelineSearchNearbyHandoff {
    data class Anchor(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Double = 0.0,
    )

    @Volatile
    private var pending: Anchor? = null

    fun request(latitude: Double, longitude: Double) {
        // Accuracy stays at its 0.0 default.
        pending = Anchor(latitude = latitude, longitude = longitude)
    }

    fun takePending(): Anchor? {
        val anchor = pending
        pending = null
        return anchor
    }

    fun peekPending(): Anchor? = pending

    fun resetForTests() {
        pending = null
    }
}
