package com.sysatra.feature.timeline

/**
 * Maps a finger position to the nearest visible month cell.
 *
 * Only non-empty cells whose bounds, widened by [slop], contain the point are considered;
 * among those the one with the closest center wins.
 */
internal object ScrubberMonthHit {

    const val SLOP_PX: Float = 12f

    fun indexAt(x: Float, y: Float, cells: List<ScrubberCellRect>, slop: Float = SLOP_PX): Int? {
        var bestIndex = -1
        var bestDist = Float.POSITIVE_INFINITY
        for (i in cells.indices) {
            val r = cells[i]
            // Zero- or negative-size cells never match, so the all-zero placeholders that fill
            // unplaced slots are skipped.
            if (r.right <= r.left || r.bottom <= r.top) continue
            if (x >= r.left - slop && x <= r.right + slop && y >= r.top - slop && y <= r.bottom + slop) {
                val cx = (r.left + r.right) * 0.5f
                val cy = (r.top + r.bottom) * 0.5f
                val dx = x - cx
                val dy = y - cy
                // Squared distance is only compared, so no square root is needed. With strict "<",
                // a tie keeps the lower index.
                val d = dx * dx + dy * dy
                if (d < bestDist) {
                    bestDist = d
                    bestIndex = i
                }
            }
        }
        return if (bestIndex >= 0) bestIndex else null
    }
}
