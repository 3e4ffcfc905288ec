package com.sysatra.feature.timeline

/** One segment in [TimelineFilterChipBar]. */
data class TimelineFilterChipSpec(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
