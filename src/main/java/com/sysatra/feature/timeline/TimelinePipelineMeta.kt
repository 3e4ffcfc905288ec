package com.sysatra.feature.timeline

import com.sysatra.feature.common.LibraryScanProgress

/** Library-scan state the grid pipeline reads alongside each photo snapshot. */
internal data class TimelinePipelineMeta(
    val scan: LibraryScanProgress = LibraryScanProgress(),
)
