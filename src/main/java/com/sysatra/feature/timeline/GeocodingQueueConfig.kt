/*
 * Fixed batch sizing, pacing and backoff limits for the geocoding queue, kept as compile-time
 * constants; Ms values are milliseconds.
 */
package com.sysatra.feature.timeline

internal object GeocodingQueueConfig {
    const val batchMinIntervalMs = 1_000L
    const val batchMaxClusters = 10
    const val batchErrorCooldownMs = 5_000L
    const val lowPriorityIntervalMs = 1_000L
    const val serverRetryDelayMs = 5_000L
    const val backoffBaseSeconds = 2.0
    const val backoffMaxFactor = 5
    const val backoffMaxSeconds = 60
}
