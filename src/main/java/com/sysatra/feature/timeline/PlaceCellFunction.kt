/*
 * Adapts ScrubberPointerSpace.placeCell to a plain two-argument function, forwarding each index
 * and layout coordinates unchanged.
 */
package com.sysatra.feature.timeline

import androidx.compose.ui.layout.LayoutCoordinates

/** Function object bound to [ScrubberPointerSpace.placeCell]. */
internal class PlaceCellFunction(
    private val receiver: ScrubberPointerSpace,
) : (Int, LayoutCoordinates) -> Unit {
    override fun invoke(index: Int, coordinates: LayoutCoordinates) {
        receiver.placeCell(index, coordinates)
    }
}
