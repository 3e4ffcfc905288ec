package com.sysatra.feature.timeline

/** Cell rect in the same coordinate space as pointer events (window root). */
internal data class ScrubberCellRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
