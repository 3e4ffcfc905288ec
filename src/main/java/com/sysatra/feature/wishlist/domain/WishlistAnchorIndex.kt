package com.sysatra.feature.wishlist.domain

import kotlin.math.floor

/**
 * Fixed-grid spatial hash over GPS stills, so a radius query only looks at
 * nearby cells instead of scanning every still.
 *
 * [candidateIndices] returns a superset of the stills within the radius; the
 * caller still does the exact distance check. A query that would touch more
 * than [MAX_CELLS_PER_QUERY] cells falls back to the full index list.
 */
class WishlistAnchorIndex(
    val stills: List<WishlistGpsStill>,
) {
    /**
     * Each cell lists its stills' indices in ascending order, because stills are visited in list
     * order.
     */
    private val cells: Map<CellKey, IntArray> = run {
        val build = HashMap<CellKey, MutableList<Int>>(stills.size)
        stills.forEachIndexed { index, still ->
            build
                .getOrPut(CellKey(cellIndex(still.latitude), cellIndex(still.longitude))) { mutableListOf() }
                .add(index)
        }
        // Stored as primitive arrays so a query can copy whole buckets with copyInto.
        build.mapValues { (_, indices) -> indices.toIntArray() }
    }

    /**
     * Still indices worth a distance check against a point at ([latitude],
     * [longitude]): every still in a cell touched by the [radiusMeters]
     * window, collected cell by cell.
     */
    fun candidateIndices(latitude: Double, longitude: Double, radiusMeters: Double): IntArray {
        if (stills.isEmpty()) return EMPTY
        val spans = wishlistPrefilterSpans(latitude, radiusMeters)
        val latRange = (cellIndex(latitude - spans.latitude))..(cellIndex(latitude + spans.latitude))
        val lonRange = (cellIndex(longitude - spans.longitude))..(cellIndex(longitude + spans.longitude))
        // A 500 m radius at the equator spans about one cell each way, so 2–3 cells per axis. 256
        // is a 16×16 window.
        val cellTotal = latRange.count() * lonRange.count()
        // Every index from 0 to size-1 is still a valid superset, so callers need no special case.
        if (cellTotal > MAX_CELLS_PER_QUERY) return IntArray(stills.size) { it }
        // The first pass sizes the output exactly so the second pass fills it without resizing.
        var total = 0
        for (glat in latRange) {
            for (glon in lonRange) total += cells[CellKey(glat, glon)]?.size ?: 0
        }
        if (total == 0) return EMPTY
        val out = IntArray(total)
        var offset = 0
        for (glat in latRange) {
            for (glon in lonRange) {
                // Cells with no stills have no map entry.
                val bucket = cells[CellKey(glat, glon)] ?: continue
                // Output is grouped by cell, latitude-major, and is not sorted by still index.
                bucket.copyInto(out, offset)
                offset += bucket.size
            }
        }
        return out
    }

    private data class CellKey(
        val latitude: Int,
        val longitude: Int,
    )

    companion object {
        private val EMPTY = IntArray(0)

        // About 500 m of longitude at the equator (111 320 m per degree).
        const val CELL_SIZE_DEGREES = 0.0044915558749550845

        // Above this many cells a query returns every index instead of walking the grid.
        const val MAX_CELLS_PER_QUERY = 256

        /**
         * floor, unlike toInt truncation, sends -0.001° to cell -1 rather than 0, so no cell at
         * zero is twice as wide.
         */
        private fun cellIndex(degrees: Double): Int = floor(degrees / CELL_SIZE_DEGREES).toInt()
    }
}
