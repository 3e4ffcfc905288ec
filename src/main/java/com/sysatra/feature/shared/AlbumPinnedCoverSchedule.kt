/*
 * Bundles a start delay and a retry delay, both in milliseconds, with a maximum attempt count.
 */
package com.sysatra.feature.shared

data class AlbumPinnedCoverSchedule(
    val startDelayMs: Long = 2_000L,
    val retryDelayMs: Long = 4_000L,
    val maxAttempts: Int = 15,
)
