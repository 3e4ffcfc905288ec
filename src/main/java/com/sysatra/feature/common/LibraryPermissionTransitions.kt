/*
 * Compares two permission snapshots to decide on GPS backfill.
 */
package com.sysatra.feature.common

object LibraryPermissionTransitions {
    fun shouldScheduleGpsBackfill(
        previous: LibraryPermissionSnapshot,
        current: LibraryPermissionSnapshot
    ): Boolean {
        // True only when location newly turns on while read access stays granted in both.
        return current.readGranted &&
            current.mediaLocationGranted &&
            !previous.mediaLocationGranted &&
            previous.readGranted
    }
}
