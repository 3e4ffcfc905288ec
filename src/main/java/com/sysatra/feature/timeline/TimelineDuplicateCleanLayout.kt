/*
 * Groups fixed dimension numbers in dp plus the grid's column count.
 */
package com.sysatra.feature.timeline

internal object TimelineDuplicateCleanLayout {
    val GRID_SPACING_DP = 8
    val CARD_CORNER_DP = 14
    val CELL_RADIUS_DP = 10
    const val GRID_COLUMNS = 3
    const val START_BUTTON_HEIGHT_DP = 32
}
