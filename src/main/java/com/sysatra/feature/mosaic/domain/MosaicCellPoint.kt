/*
 * Grid cell position; centers sit mid-tile, e.g. column 2, side 100 gives centerX 250.
 */
package com.sysatra.feature.mosaic.domain

data class MosaicCellPoint(
    val column: Int,
    val row: Int,
    val tileSidePx: Int,
) {
    val centerX: Int get() = column * tileSidePx + tileSidePx / 2
    val centerY: Int get() = row * tileSidePx + tileSidePx / 2
}
