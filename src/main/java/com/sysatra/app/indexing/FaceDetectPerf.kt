package com.sysatra.app.indexing

/**
 * Accurate detection gets twice the fast timeout: 8,000 ms versus 4,000 ms.
 */
internal object FaceDetectPerf {
    const val TAG = "FaceDetectPerf"

    /** Timeout for a fast detect call. */
    const val fastTimeoutMs = 4_000L

    /** Longer timeout for an accurate detect call. */
    const val accurateTimeoutMs = 8_000L

    /** Log when a detect call takes at least this long, even if it succeeded. */
    const val slowLogThresholdMs = 250L
}
