/*
 * Timing and count limits for adaptive capture. ScanAdaptiveCapture reads the duration and attempt
 * limits. The settle delays are in milliseconds.
 */
package com.sysatra.feature.digitization

/**
 * 首張落定後持續採集同框幀的策略與上限。
 */
object ScanAdaptiveCapturePolicy {
    /** 起拍後 AF 落定等待。 */
    const val ANCHOR_AF_SETTLE_MS: Long = 650

    /** 錨點落定等待（ms）。 */
    const val ANCHOR_SETTLE_MS: Long = 350

    /** 採集間隔（ms）。 */
    const val CAPTURE_INTERVAL_MS: Long = 400

    /** 已有錨點時的採集時長上限（ms）。 */
    const val MAX_SCAN_DURATION_MS: Long = 5_500

    /** 鎖定後拍攝延遲（ms）。 */
    const val POST_LOCK_CAPTURE_DELAY_MS: Long = 550

    /** 提前結束前的最短採集時長（ms）。 */
    const val MIN_SCAN_DURATION_MS: Long = 1_800

    /** 目標融合的輔助幀數。 */
    const val TARGET_FUSED_AUXILIARY_FRAMES: Int = 1

    /** 硬上限：最多採集輪次。 */
    const val MAX_ATTEMPTS: Int = 10

    /**
     * Longer than ANCHOR_AF_SETTLE_MS (950 vs 650 ms), for multi-photo capture.
     */
    const val MULTI_PHOTO_ANCHOR_AF_SETTLE_MS: Long = 950

    /**
     * Multi-photo counterpart of POST_LOCK_CAPTURE_DELAY_MS (800 vs 550 ms).
     */
    const val MULTI_PHOTO_POST_LOCK_CAPTURE_DELAY_MS: Long = 800
}
