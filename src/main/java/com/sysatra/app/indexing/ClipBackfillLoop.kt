/*
 * After a wait, decides whether to schedule another clip backfill pass, reading and updating stall
 * counters held on the scheduler. A pass either waits and retries (3 s while the full index keeps
 * priority, 60 s while backfill is deferred) or returns after yielding to basic indexing, finding
 * analysis off, finding nothing pending, detecting a stall, or scheduling the fingerprint
 * backfill.
 */
package com.sysatra.app.indexing

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ClipBackfillLoop(
    private val deferMs: Long,
    private val scheduler: LibraryIndexScheduler
) {
    suspend fun run(scope: CoroutineScope) {
        // Only the first wait uses deferMs; retries overwrite it.
        var waitMs = deferMs
        while (scope.coroutineContext.isActive) {
            delay(waitMs)
            val idleOk = scheduler.awaitIndexWorkersIdle()
            // If the workers did not become idle, the full index's state and attempt count decide
            // whether to wait again or go on anyway.
            if (!idleOk) {
                val info = scheduler.workInfo("library_initial_index")
                val state = info?.state
                val attempt = info?.runAttemptCount ?: 0
                if (LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(state, attempt)) {
                    Log.i("LibraryIndexScheduler", "clip backfill waits for full index state=$state attempt=${info?.runAttemptCount}")
                    waitMs = 3_000L
                    continue
                }
                Log.i("LibraryIndexScheduler", "clip backfill proceeds after idle timeout state=$state attempt=${info?.runAttemptCount}")
            }
            if (scheduler.libraryIndexService.hasPhotosMissingBasicIndex()) {
                Log.i("LibraryIndexScheduler", "clip backfill yields to basic index")
                scheduler.scheduleIndexIfNeeded()
                return
            }
            if (!scheduler.libraryIndexService.permitsClipBackfillContinuation()) {
                Log.d("LibraryIndexScheduler", "skip clip backfill continuation: photo analysis off")
                return
            }
            val pending = scheduler.libraryIndexService.clipBackfillPendingCount()
            if (pending <= 0) {
                // The value -1 means the next non-empty count is not compared for a stall.
                scheduler.clipBackfillLastPending = -1
                scheduler.clipBackfillStallStreak = 0
                return
            }
            if (scheduler.libraryIndexService.shouldDeferClipBackfill()) {
                Log.i("LibraryIndexScheduler", "clip backfill still deferred pending=$pending")
                waitMs = 60_000L
                continue
            }
            // Pending that has not dropped counts as a stall. For example, last 40 and now 40
            // gives streak 1 and still schedules; another 40 gives streak 2 and stops without
            // scheduling; a drop to 35 resets the streak.
            if (scheduler.clipBackfillLastPending >= 0 && pending >= scheduler.clipBackfillLastPending) {
                scheduler.clipBackfillStallStreak += 1
                if (scheduler.clipBackfillStallStreak >= 2) {
                    Log.w("LibraryIndexScheduler", "clip backfill stalled pending=$pending")
                    return
                }
            } else {
                scheduler.clipBackfillStallStreak = 0
            }
            scheduler.clipBackfillLastPending = pending
            scheduler.scheduleFingerprintBackfillIfNeeded()
            return
        }
    }
}
