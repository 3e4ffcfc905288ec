package com.sysatra.feature.timeline

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

/**
 * All scrubber cell geometry is captured in root coordinates via [positionInRoot].
 * Zone-local pointer positions are converted to root coordinates by adding the
 * [zoneInRootX]/[zoneInRootY] offset captured for the zone layout, then hit-tested.
 */
internal class ScrubberPointerSpace {
    var zoneInRootX = 0f
    var zoneInRootY = 0f
    private var cells: List<ScrubberCellRect> = emptyList()

    fun clear() {
        cells = emptyList()
    }

    fun placeZone(coordinates: LayoutCoordinates) {
        val root = coordinates.positionInRoot()
        zoneInRootX = root.x
        zoneInRootY = root.y
    }

    fun placeCell(index: Int, coordinates: LayoutCoordinates) {
        // Negative indices are ignored and leave the cells unchanged.
        if (index < 0) return
        val root = coordinates.positionInRoot()
        val rect = ScrubberCellRect(
            left = root.x,
            top = root.y,
            right = root.x + coordinates.size.width,
            bottom = root.y + coordinates.size.height,
        )
        // The list grows to fit the index. For example, with 3 cells, placing index 5 gives 6
        // cells, and slots 3 and 4 stay all-zero until placed.
        val newSize = maxOf(cells.size, index + 1)
        val next = ArrayList<ScrubberCellRect>(newSize)
        for (i in 0 until newSize) {
            next.add(if (i in cells.indices) cells[i] else ScrubberCellRect(0f, 0f, 0f, 0f))
        }
        // A repeated index overwrites its earlier rect.
        next[index] = rect
        cells = next
    }

    /**
     * The zone offset starts at zero, so results are only in root space after placeZone has run.
     */
    fun monthAt(positionInZone: Offset, slopPx: Float): Int? =
        ScrubberMonthHit.indexAt(
            x = zoneInRootX + positionInZone.x,
            y = zoneInRootY + positionInZone.y,
            cells = cells,
            slop = slopPx,
        )
}
