/*
 * Splits row heights into sheets and returns each sheet's row indices in order. Each sheet starts
 * at header plus footer height, and the first sheet also adds firstPageExtraHeight. Rows are
 * appended until the next one would pass maxSheetHeight.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/// 分页装箱器。把一个个"行片段"按高度塞进若干张画布里。
/// 装不下就另起一张新画布；keepWithNext 为真的行按与下一行的合计高度判断是否换页。
object TimelinePosterSheetPacker {
    fun pack(
        rowHeights: List<Float>,
        headerHeight: Float,
        firstPageExtraHeight: Float = 0f,
        footerHeight: Float = 0f,
        maxSheetHeight: Float = TimelinePosterSheetBudget.albumPreferSingleMaxLogicalHeight,
        keepWithNext: List<Boolean> = emptyList(),
    ): List<List<Int>> {
        if (rowHeights.isEmpty()) return emptyList()
        val sheets = mutableListOf<List<Int>>()
        var current = mutableListOf<Int>()
        val baseHeight = headerHeight + footerHeight
        var currentHeight = baseHeight + firstPageExtraHeight

        rowHeights.forEachIndexed { index, rowHeight ->
            val atomicHeight = if (
                keepWithNext.getOrElse(index) { false } &&
                index + 1 < rowHeights.size
            ) {
                rowHeight + rowHeights[index + 1]
            } else {
                rowHeight
            }
            // A row taller than the limit still lands on an empty sheet, so no sheet is empty but
            // a sheet can exceed the limit.
            if (current.isNotEmpty() && currentHeight + atomicHeight > maxSheetHeight) {
                sheets.add(current)
                current = mutableListOf()
                currentHeight = baseHeight
            }
            current.add(index)
            currentHeight += rowHeight
        }

        if (current.isNotEmpty()) {
            sheets.add(current)
        }
        return sheets
    }
}
