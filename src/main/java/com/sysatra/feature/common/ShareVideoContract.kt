package com.sysatra.feature.common

import kotlin.math.round

/** Constants for the shared-album video sync contract. */
object ShareVideoContract {
    const val mimeType: String = "video/mp4"
    const val maxDurationSeconds: Double = 30.0
    const val millisecondsPerSecond: Double = 1000.0
    const val targetLongEdge: Int = 1280
    const val targetHeight: Int = 720
    const val targetAudioBitRate: Int = 128_000

    /** True when a probed duration exceeds the 30-second cap (boundary = allowed). */
    fun durationExceedsCap(seconds: Double): Boolean = seconds > maxDurationSeconds

    /**
     * Same cap in milliseconds: 30.0 * 1000 = 30_000, so 30_000 ms is allowed and 30_001 ms is
     * not.
     */
    fun durationExceedsCapMs(durationMs: Long): Boolean =
        durationMs > (maxDurationSeconds * 1000).toLong()

    /**
     * Rounds to the nearest millisecond rather than truncating; for example, 2.0006 s becomes 2001
     * ms.
     */
    fun durationMs(fromSeconds: Double): Long = round(fromSeconds * 1000.0).toLong()
}
