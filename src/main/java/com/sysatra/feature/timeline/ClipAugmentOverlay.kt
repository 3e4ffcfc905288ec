package com.sysatra.feature.timeline

/**
 * Extra search results for [query], added on top of the base results.
 */
data class ClipAugmentOverlay(
    val query: String = "",
    val photos: List<TimelinePhoto> = emptyList(),
    val encoderUnavailable: Boolean = false,
)
