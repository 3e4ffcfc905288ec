package com.sysatra.app.indexing

import android.os.Build

/**
 * Thresholds use PowerManager thermal status values: 3 is SEVERE, 4 is CRITICAL.
 */
object LibraryIndexThermalGate {

    /** Defer heavy work at severe heat or above. */
    fun shouldDeferHeavyWork(thermalStatus: Int): Boolean =
        thermalStatus >= 3

    /** Pause content indexing only when the device is critically hot. */
    fun shouldPauseContentIndexing(thermalStatus: Int): Boolean = thermalStatus >= 4

    /** Place metadata waits only under critical heat or above. */
    fun shouldPausePlaceMetadata(thermalStatus: Int): Boolean =
        thermalStatus >= 4

    /**
     * PowerManager.currentThermalStatus exists only from API 29.
     */
    fun isThermalApiAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
