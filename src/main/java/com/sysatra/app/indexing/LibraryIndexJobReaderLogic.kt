/*
 * Pure decision rules with no I/O, where the caller supplies every count and the scan progress.
 */
package com.sysatra.app.indexing

import com.sysatra.feature.common.LibraryScanProgress

object LibraryIndexJobReaderLogic {
    fun jobNeedsContinuation(
        scanActive: Boolean,
        unindexedCount: Int,
        libraryTotal: Int,
        completedMediaCount: Int,
        steadyStateIncrementalCaptureMax: Int = LibraryIndexOrganizingPolicy.steadyStateIncrementalCaptureMax,
    ): Boolean {
        // An empty library never needs work, even while a scan is running.
        if (libraryTotal <= 0) return false
        if (scanActive) return true
        val indexedCount = (libraryTotal - unindexedCount).coerceAtLeast(0)
        if (indexedCount >= libraryTotal) return false
        val freshCaptures = libraryTotal - indexedCount
        // Example: 1000 photos with 40 unindexed gives indexedCount 960 and 40 fresh captures.
        // With the default limit of 60 and completedMediaCount 960, this counts as steady state
        // and returns false. With completedMediaCount 900 it falls through and returns true.
        val steadyStateIncremental =
            freshCaptures <= steadyStateIncrementalCaptureMax &&
                completedMediaCount > 0 &&
                completedMediaCount >= indexedCount
        if (steadyStateIncremental) {
            return false
        }
        if (unindexedCount > 0) return true
        return false
    }

    fun isScanActive(progress: LibraryScanProgress): Boolean =
        progress.isRunning || progress.isPaused || progress.isFinalizing

    fun isOrganizingFullyComplete(
        jobNeedsContinuation: Boolean,
        staleIndexRecordCount: Int,
    ): Boolean = !jobNeedsContinuation && staleIndexRecordCount == 0
}
