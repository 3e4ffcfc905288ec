package com.sysatra.feature.common

/** Per-edge prefetch buffer adapts to scroll velocity (indices per second). */
object ThumbnailPrefetchVelocityPolicy {
    /**
     * Rows added on each edge. Speeds between the two thresholds use the default.
     */
    const val defaultBufferRows = 5
    const val fastScrollBufferRows = 12
    const val slowScrollBufferRows = 3
    const val flingThresholdIndicesPerSecond = 12f
    const val slowThresholdIndicesPerSecond = 3f
}
