/*
 * Splits a list of candidate ids into consecutive pages of at most two rows, each row holding up
 * to the given column count, with the top row filled before the bottom row gets any.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Expansion pagination: splits candidates into pages of up to 2 rows each.
 */
object MemoryTimelineCandidatePages {
    const val maxRowsPerPage = 2
    val defaultColumnsPerRow: Int get() = 5

    fun pageSize(columnsPerRow: Int): Int = columnsPerRow * maxRowsPerPage

    data class Page(
        val top: List<String>,
        val bottom: List<String>,
    ) {
        val all: List<String> get() = top + bottom
        val rowCount: Int get() = if (bottom.isEmpty()) 1 else 2
    }

    fun pages(
        from: List<String>,
        columnsPerRow: Int = defaultColumnsPerRow,
    ): List<Page> {
        // Non-positive column counts clamp to one, so a column count of zero yields pages of two
        // single-id rows.
        val columns = maxOf(1, columnsPerRow)
        val size = pageSize(columns)
        if (size <= 0 || from.isEmpty()) return emptyList()

        return buildList {
            var start = 0
            while (start < from.size) {
                val end = minOf(start + size, from.size)
                val chunk = from.subList(start, end)
                // For example, 13 ids at 5 columns give two pages: one with rows of 5 and 5, then
                // one with 3 on top and an empty bottom, whose rowCount is 1.
                val topCount = minOf(columns, chunk.size)
                add(
                    Page(
                        top = chunk.take(topCount),
                        bottom = chunk.drop(topCount),
                    ),
                )
                start = end
            }
        }
    }
}
