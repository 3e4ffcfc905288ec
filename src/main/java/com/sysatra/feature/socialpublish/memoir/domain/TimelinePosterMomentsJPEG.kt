package com.sysatra.feature.socialpublish.memoir.domain

// Moments `.jpg` encode policy: width cap 1080 px, quality ladder 78→45 step 6, size cap 2 MiB.
object TimelinePosterMomentsJPEG {
    const val maxPixelWidth: Float = 1080f
    /**
     * 2×1024×1024 = 2,097,152 bytes.
     */
    const val maxBytes: Int = 2 * 1024 * 1024
    const val initialQuality: Int = 78
    const val minQuality: Int = 45
    /**
     * Stepping down from 78 gives 78, 72, 66, 60, 54, 48; the next step, 42, falls below
     * minQuality.
     */
    const val qualityStep: Int = 6
}
