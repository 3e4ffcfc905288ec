/*
 * Debounces change callbacks. Each change cancels the scheduler's pending job and launches a new
 * one that waits, then runs scheduleIndexIfNeededInternal. A burst of changes therefore leads to
 * one scheduling pass after the last change, and the wait is shorter once organizing is complete.
 */
package com.sysatra.app.indexing

import android.database.ContentObserver
import android.os.Handler
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediaStoreObserver(
    handler: Handler,
    private val scheduler: LibraryIndexScheduler
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        Log.d("LibraryIndexScheduler", "MediaStore onChange selfChange=$selfChange")
        scheduler.debounceJob?.cancel()
        scheduler.debounceJob = scheduler.scope.launch {
            val delayMs =
                if (scheduler.jobReader.isOrganizingFullyCompleteSnapshot) 100L else 500L
            delay(delayMs)
            scheduler.scheduleIndexIfNeededInternal()
        }
    }
}
