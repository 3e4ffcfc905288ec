/*
 * Picks the debounce delay: the scan delay only while a scan is running, unpaused and not
 * finalizing; otherwise the idle delay.
 */
@file:JvmName("PeopleClustersSnapshotStoreKt")

package com.sysatra.feature.people

import com.sysatra.feature.common.LibraryScanProgress

fun peopleClustersDebounceDelayMs(progress: LibraryScanProgress): Long =
    if (progress.isRunning && !progress.isPaused && !progress.isFinalizing) {
        PeopleClustersSnapshotConfig.SCAN_DEBOUNCE_MS
    } else {
        PeopleClustersSnapshotConfig.IDLE_DEBOUNCE_MS
    }
