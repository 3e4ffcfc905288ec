/*
 * Millisecond debounce and poll intervals, readable only within this file because the object is
 * private.
 */
package com.sysatra.feature.albums

private object RebuildSchedulerConfig {
    const val duringScanDebounceMs = 10_000L
    const val afterScanDebounceMs = 1_000L
    const val normalDebounceMs = 4_000L
    const val userVisibleDebounceMs = 1_200L
    const val yieldPollMs = 120L
}
