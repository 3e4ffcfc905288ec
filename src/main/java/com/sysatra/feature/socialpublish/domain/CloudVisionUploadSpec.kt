/*
 * Holds fixed image count, byte, edge-length and JPEG quality limits for vision uploads, with no
 * logic of its own.
 */
package com.sysatra.feature.socialpublish.domain

object CloudVisionUploadSpec {

    const val MAX_PHOTOS_SENT_TO_VL: Int = 18

    /**
     * At this cap, three images come to 840,000 bytes, which fits the 900,000-byte request total.
     */
    const val MAX_BYTES_PER_IMAGE: Int = 280_000

    /** Combined JPEG bytes per request. */
    const val MAX_BYTES_TOTAL_PER_REQUEST: Int = 900_000

    const val MAX_LONG_EDGE_PX: Int = 1024

    const val EDGE_SHRINK_RATIO: Double = 0.85

    const val JPEG_QUALITY_PERCENT: Int = 72

    const val MIN_LONG_EDGE_PX: Int = 256

    const val MIN_JPEG_QUALITY_PERCENT: Int = 50

    const val QUALITY_STEP_PERCENT: Int = 5
}
