/*
 * Holds a snapshot of scan progress; the defaults describe an idle scan with nothing counted.
 */
package com.sysatra.core.datastore

data class PersistedScanProgress(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val isFinalizing: Boolean = false,
    val processedCount: Int = 0,
    val totalCount: Int = 0,
    val startedAtMillis: Long = 0L
)
