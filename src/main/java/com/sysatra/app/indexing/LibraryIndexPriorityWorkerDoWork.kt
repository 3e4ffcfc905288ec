/*
 * Runs priority indexing over the given media ids in batches until none remain, the worker must
 * stop, or a yield condition fires. A launched refresher republishes the banner every second
 * alongside the loop's own publishes. Both share the publish lock and the Ref holders for
 * promotion, release and the last posted banner state. Each iteration rechecks stop, slice,
 * basic-index, pause and people conditions around a batch, then fetches up to 300 more ids needing
 * fingerprint backfill. Flags set on exit, or a caught PriorityIndexYield, decide what to
 * reschedule, and finally cancels the refresher.
 */
package com.sysatra.app.indexing

import android.os.SystemClock
import android.util.Log
import androidx.work.ListenableWorker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * The Ref parameters are read at every check rather than copied once, so a change to
 * releaseForeground or promoted by any holder is seen on the next check.
 */
internal suspend fun LibraryIndexPriorityWorker.doWorkPriority(
    mediaIds: List<Long>,
    releaseForeground: Ref.BooleanRef,
    promoted: Ref.BooleanRef,
    publishLock: Mutex,
    posted: Ref.ObjectRef<Pair<Int, Int>?>,
    postedPaused: Ref.BooleanRef,
    postedAtMs: Ref.LongRef,
): ListenableWorker.Result =
        coroutineScope {
            // Unlike the main loop, this refresher does not watch releaseForeground, so it keeps
            // publishing until it is cancelled, the worker stops or a hard stop is requested.
            val refresher =
                launch {
                    while (isActive && !isStopped && !scanProgressStore.isHardStopRequested()) {
                        publishBanner(
                            publishLock,
                            promoted,
                            releaseForeground,
                            posted,
                            postedPaused,
                            postedAtMs,
                        )
                        delay(1_000L)
                    }
                }
            // coroutineScope waits for its children, so the scope would not return while the
            // refresher loops unless it is cancelled here, including when an exception escapes.
            try {
            val workerStartedAt = SystemClock.elapsedRealtime()
            try {
                // Publishes once with force set before any batch runs.
                publishBanner(
                    publishLock,
                    promoted,
                    releaseForeground,
                    posted,
                    postedPaused,
                    postedAtMs,
                    force = true,
                )
                var remaining = mediaIds
                // Starting at Int.MAX_VALUE means any real first pending count is lower, so the
                // first batch never counts toward a stall.
                var lastPending = Int.MAX_VALUE
                var stallCount = 0
                var indexedTotal = 0
                var basicPending = false
                // These flags record why the loop ended, and the code after the loop reads them to
                // pick what to schedule.
                var yieldedSlice = false
                var pausedByUser = false
                var heldForPeople = false
                while (remaining.isNotEmpty()) {
                    // Stop and release are rechecked after each step that can suspend or wait, so
                    // the worker does not start more work once one is set.
                    if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                    if (PriorityWorkerBackgroundSlice.backgroundSliceElapsed(promoted, workerStartedAt)) {
                        Log.i("LibraryIndexPriorityWorker", "yield clip: background slice")
                        yieldedSlice = true
                        break
                    }
                    if (indexService.hasPhotosMissingBasicIndex()) {
                        Log.i("LibraryIndexPriorityWorker", "yield clip: basic index pending")
                        basicPending = true
                        break
                    }
                    // A true result marks pausedByUser, which suppresses every reschedule after
                    // the loop.
                    if (holdWhileUserPaused(promoted, publishLock, releaseForeground, posted, postedPaused, postedAtMs)) {
                        pausedByUser = true
                        break
                    }
                    if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                    if (holdWhilePeopleGoal(promoted, releaseForeground)) {
                        heldForPeople = true
                        break
                    }
                    if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break

                    // The callback republishes the banner as the batch reports progress, and the
                    // returned count only feeds the log total.
                    val priorityCount =
                        indexService.runPriorityIndex(remaining) { _, _ ->
                            publishBanner(publishLock, promoted, releaseForeground, posted, postedPaused, postedAtMs)
                        }
                    indexedTotal += priorityCount
                    // Waiting for the cluster flush to drain before publishing and reading the
                    // pending count keeps both from lagging behind the batch just run.
                    indexService.awaitClusterFlushDrained()
                    publishBanner(publishLock, promoted, releaseForeground, posted, postedPaused, postedAtMs)

                    if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                    if (PriorityWorkerBackgroundSlice.backgroundSliceElapsed(promoted, workerStartedAt)) {
                        Log.i("LibraryIndexPriorityWorker", "yield clip: background slice")
                        yieldedSlice = true
                        break
                    }
                    if (holdWhileUserPaused(promoted, publishLock, releaseForeground, posted, postedPaused, postedAtMs)) {
                        pausedByUser = true
                        break
                    }
                    if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                    // Without promotion the worker yields at once. With it, the worker polls every
                    // 2 seconds until deferral ends, a stop or release is set, or a pause is
                    // requested, then rechecks those.
                    if (indexService.shouldDeferClipBackfill()) {
                        if (!promoted.element) {
                            Log.i("LibraryIndexPriorityWorker", "yield clip: deferred without capsule")
                            yieldedSlice = true
                            break
                        }
                        Log.i("LibraryIndexPriorityWorker", "hold foreground: clip backfill deferred")
                        while (!isStopped &&
                            !scanProgressStore.isHardStopRequested() &&
                            !scanProgressStore.isPauseRequested() &&
                            !releaseForeground.element &&
                            indexService.shouldDeferClipBackfill()
                        ) {
                            delay(2_000L)
                        }
                        if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                        if (holdWhileUserPaused(promoted, publishLock, releaseForeground, posted, postedPaused, postedAtMs)) {
                            pausedByUser = true
                            break
                        }
                        if (isStopped || scanProgressStore.isHardStopRequested() || releaseForeground.element) break
                    }

                    val clipPending = indexService.clipBackfillPendingCount()
                    Log.i(
                        "LibraryIndexPriorityWorker",
                        "priority batch done indexed=$indexedTotal pending=$clipPending",
                    )
                    // Leaving here sets no flag, so nothing is rescheduled unless
                    // releaseForeground is set.
                    if (clipPending <= 0 || !indexService.permitsClipBackfillContinuation()) break
                    // 남은 수가 줄지 않는 배치가 두 번 이어지면 멈춤
                    if (clipPending >= lastPending) {
                        if (++stallCount >= 2) {
                            Log.w("LibraryIndexPriorityWorker", "priority stalled pending=$clipPending")
                            break
                        }
                    } else {
                        stallCount = 0
                    }
                    lastPending = clipPending
                    // Each later batch is capped at the first 300 ids needing fingerprint
                    // backfill.
                    remaining = indexService.mediaIdsNeedingFingerprintBackfill().take(300)
                }
                // A pending basic index wins over everything else, and a user pause schedules
                // nothing. People holds retry after 15000 ms, and slice yields or a release
                // continue at once.
                if (basicPending) {
                    indexScheduler.scheduleIndexIfNeeded()
                } else if (!pausedByUser) {
                    if (heldForPeople) {
                        indexScheduler.scheduleClipBackfillContinuation(deferMs = 15_000L)
                    } else if (yieldedSlice || releaseForeground.element) {
                        if (releaseForeground.element) {
                            Log.i("LibraryIndexPriorityWorker", "settle capsule: photo work confirmed")
                        }
                        indexScheduler.scheduleClipBackfillContinuation(deferMs = 0L)
                    }
                }
                ListenableWorker.Result.success()
            } catch (e: PriorityIndexYield) {
                // 양보: 기본 색인이 남았으면 색인을, 아니면 CLIP 백필을 다시 예약
                if (e is LibraryIndexPriorityWorker.OrganizingCapsuleSettled) {
                    Log.i("LibraryIndexPriorityWorker", "settle capsule: photo work confirmed")
                } else {
                    Log.i("LibraryIndexPriorityWorker", "yield clip: background slice")
                }
                // A yield thrown from below leaves no flags, so this branch queries the basic
                // index again to choose between indexing and CLIP continuation.
                if (indexService.hasPhotosMissingBasicIndex()) {
                    indexScheduler.scheduleIndexIfNeeded()
                } else {
                    indexScheduler.scheduleClipBackfillContinuation(deferMs = 0L)
                }
                ListenableWorker.Result.success()
            }
            } finally {
                refresher.cancel()
            }
        }
