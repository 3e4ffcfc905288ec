/*
 * Holds a single timing constant: ten seconds, given in milliseconds.
 */
package com.sysatra.feature.timeline

internal object TimelineSnapshotHoldConfig {
    /** 后处理兜底超时（毫秒）。 */
    const val POSTPROCESS_FALLBACK_MS = 10_000L
}
