/*
 * Exposes ScrubberPointerSpace.placeZone as a plain one-argument function, forwarding the zone's
 * layout coordinates unchanged.
 */
package com.sysatra.feature.timeline

import androidx.compose.ui.layout.LayoutCoordinates

internal class PlaceZoneFunction(
    private val receiver: ScrubberPointerSpace,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        receiver.placeZone(coordinates)
    }
}
