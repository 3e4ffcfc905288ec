/*
 * Groups grid cells under one title, forming one section of a photo grid.
 */
package com.sysatra.feature.common

data class PhotoGridSection(
    val title: String,
    val items: List<PhotoGridCellData>,
)
