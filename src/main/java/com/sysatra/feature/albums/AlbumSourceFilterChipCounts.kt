/*
 * Plain holder for the four photo counts shown on the album filter chips.
 */
package com.sysatra.feature.albums

internal data class AlbumSourceFilterChipCounts(
    val all: Int,
    val mine: Int,
    val others: Int,
    val printable: Int,
)
