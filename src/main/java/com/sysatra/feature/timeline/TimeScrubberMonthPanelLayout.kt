/*
 * Computes the month panel's size and maps a touch point to a month cell. Cells fill three columns
 * row by row under a header.
 */
package com.sysatra.feature.timeline

import kotlin.math.floor
import kotlin.math.min

/** X/Y 双轴月份面板几何：宽轴年表头，长轴真实月份。 */
object TimeScrubberMonthPanelLayout {
    const val COLUMNS = 3
    const val CELL_WIDTH = 60f
    const val CELL_HEIGHT = 44f
    const val CELL_SPACING = 6f
    const val PADDING = 10f
    const val HEADER_HEIGHT = 46f

    fun size(count: Int): Pair<Float, Float> {
        // Rows round up, so 12 months give 4 rows and 3 columns, a panel 212 wide and 250 high; an
        // empty panel still gets one column.
        val rows = if (count <= 0) 0 else (count + COLUMNS - 1) / COLUMNS
        val columns = min(COLUMNS, count.coerceAtLeast(1))
        return Pair(
            PADDING * 2f + columns * CELL_WIDTH + (columns - 1).coerceAtLeast(0) * CELL_SPACING,
            HEADER_HEIGHT + rows * CELL_HEIGHT + (rows - 1).coerceAtLeast(0) * CELL_SPACING + PADDING,
        )
    }

    /** 返回坐标处的月份格索引；不在任何月份格内时为 null。 */
    fun indexAt(x: Float, y: Float, count: Int): Int? {
        if (count <= 0) return null
        val (panelWidth, panelHeight) = size(count)
        if (x < PADDING || y < PADDING || x > panelWidth - PADDING || y > panelHeight - PADDING) return null
        if (y > panelHeight - PADDING) return null
        // 表头高度已包含顶部内边距
        val monthTop = HEADER_HEIGHT
        if (y < monthTop) return null
        // Rounds to the nearest cell center, so a point in a gap goes to the closer cell: x 110
        // and y 100 give column 1 and row 1, which is index 4.
        val column = ((x - PADDING - CELL_WIDTH / 2f) / (CELL_WIDTH + CELL_SPACING)).nearestInt()
        val row = ((y - monthTop - CELL_HEIGHT / 2f) / (CELL_HEIGHT + CELL_SPACING)).nearestInt()
        if (column !in 0 until COLUMNS || row < 0) return null
        // A partial last row can produce an index at or past count, which is rejected.
        return (row * COLUMNS + column).takeIf { it in 0 until count }
    }

    private fun Float.nearestInt(): Int = floor(this + 0.5f).toInt()
}
