package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Splits a vertical image grid column into pages of roughly equal height.
 */
object MemoirGridPagination {
    data class Plan(
        val pages: List<List<Int>>,
        /** Grid height of each page's contents, including the spacings inside it. */
        val pageContentHeights: List<Float>,
    )

    /**
     * @param groupHeights height of each group in one column (one entry per visual row).
     * @param boundarySpacings spacing inserted between two adjacent groups
     *   (size = `groupHeights.size - 1`); missing entries count as 0.
     * @param maxPageCount hard cap on the number of returned pages.
     */
    fun makePlan(
        groupHeights: List<Float>,
        boundarySpacings: List<Float>,
        maxPageCount: Int = 9,
    ): Plan {
        if (groupHeights.isEmpty() || maxPageCount <= 0) {
            return Plan(pages = emptyList(), pageContentHeights = emptyList())
        }
        /**
         * Entry i is the summed height of groups before i, so size is groupCount + 1.
         */
        val cumulativeStarts = MutableList(groupHeights.size + 1) { 0f }
        for ((i, h) in groupHeights.withIndex()) {
            cumulativeStarts[i + 1] = cumulativeStarts[i] + h
        }
        /**
         * Entry i sums the first i boundary spacings; there are groupCount - 1 boundaries.
         */
        val cumulativeSpacings = MutableList(max(groupHeights.size - 1, 0) + 1) { 0f }
        for (i in 0 until max(groupHeights.size - 1, 0)) {
            val spacing = if (i < boundarySpacings.size) boundarySpacings[i] else 0f
            cumulativeSpacings[i + 1] = cumulativeSpacings[i] + spacing
        }
        /**
         * Counts every group plus the spacings between them, none after the last.
         */
        val totalGridHeight = cumulativeStarts[groupHeights.size] + cumulativeSpacings[groupHeights.size - 1]
        val pageCount = resolvedPageCount(totalGridHeight, groupHeights.size, maxPageCount)

        val startIndices = mutableListOf(0)
        for (page in 1 until pageCount) {
            val target = totalGridHeight * page.toFloat() / pageCount.toFloat()
            val minStart = startIndices.last() + 1
            // Leaves at least one group for each remaining page.
            val maxStart = groupHeights.size - (pageCount - page)
            // Ends the split early, which yields fewer pages than pageCount.
            if (minStart > maxStart) break
            var best = minStart
            var bestDiff = kotlin.math.abs(offset(cumulativeStarts, cumulativeSpacings, minStart) - target)
            if (minStart < maxStart) {
                for (candidate in (minStart + 1)..maxStart) {
                    val off = offset(cumulativeStarts, cumulativeSpacings, candidate)
                    val d = kotlin.math.abs(off - target)
                    // A strict comparison means a tie keeps the earlier boundary.
                    if (d < bestDiff) {
                        bestDiff = d
                        best = candidate
                    }
                }
            }
            startIndices += best
        }
        startIndices += groupHeights.size

        val pairs = startIndices.zipWithNext()
        val pages = pairs.map { (s, e) -> (s until e).toList() }
        /**
         * Counts only the spacings inside the page, not the one before its first group.
         */
        val contentHeights = pairs.map { (s, e) ->
            (cumulativeStarts[e] - cumulativeStarts[s]) +
            (cumulativeSpacings[e - 1] - cumulativeSpacings[s])
        }
        return Plan(pages = pages, pageContentHeights = contentHeights)
    }

    /**
     * Cumulative offset of a group index within the column (height + spacings up to it).
     */
    private fun offset(
        cumulativeStarts: List<Float>,
        cumulativeSpacings: List<Float>,
        groupIndex: Int,
    ): Float {
        // Excludes the spacing in front of groupIndex, matching the page split point.
        if (groupIndex <= 0) return 0f
        return cumulativeStarts[groupIndex] + cumulativeSpacings[groupIndex - 1]
    }

    private fun resolvedPageCount(
        totalGridHeight: Float,
        groupCount: Int,
        maxPageCount: Int,
    ): Int {
        // A 3144 total gives (3144 + 96) / 1620 = 2 pages, clamped to between 1 and
        // min(maxPageCount, groupCount).
        return min(max(((totalGridHeight + 96f) / 1620f).roundToInt(), 1), min(maxPageCount, groupCount))
    }

}
