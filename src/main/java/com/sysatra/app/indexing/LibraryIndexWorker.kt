/*
 * Runs one library indexing pass as a foreground WorkManager job, choosing incremental or initial
 * indexing from the INCREMENTAL input flag. The nested publishBanner shares two locals, the last
 * posted counts and time, so the banner is republished only when a call forces it or
 * shouldRepublish allows it. The progress callback passed to the index service sets worker
 * progress and refreshes the banner. After indexing and the cluster flush drain, follow-up
 * backfills are scheduled, and any Throwable yields a retry.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class LibraryIndexWorker
    @AssistedInject
    constructor(
        @Assisted context: Context,
        @Assisted params: WorkerParameters,
        private val indexService: LibraryIndexService,
        private val indexScheduler: LibraryIndexScheduler,
        private val unconfirmedBackfillCoordinator: UnconfirmedAssetBackfillCoordinator,
        private val placeCoverageStore: PlaceCoverageStore,
        private val scanProgressStore: LibraryScanProgressStore,
        private val analysisPreferences: LibraryAnalysisPreferences,
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result =
            try {
                val incremental = inputData.getBoolean(LibraryIndexWorkerKeys.INCREMENTAL, false)
                Log.i(TAG, "start incremental=$incremental attempt=$runAttemptCount")
                var lastPostedCounts: Pair<Int, Int>? = null
                var lastPostedAtMs = 0L

                // Throttled foreground banner; keeps the last posted counts while the total is still unknown.
                suspend fun publishBanner(force: Boolean = false) {
                    var counts = LibraryIndexForeground.bannerCounts(placeCoverageStore, scanProgressStore, analysisPreferences)
                    // With a total of 0 or below, e.g. (0, 0) after (40, 200) was posted, counts
                    // become (40, 200); before any post, the fresh counts are used unchanged.
                    if (counts.second <= 0) {
                        counts = lastPostedCounts ?: counts
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Unforced calls are throttled by shouldRepublish, given the previous counts,
                    // the new counts and the milliseconds since the last post; lastPostedAtMs
                    // starts at 0, so the first gap is large.
                    if (!force &&
                        !LibraryIndexForegroundProgress.shouldRepublish(
                            lastPostedCounts,
                            counts,
                            now - lastPostedAtMs,
                        )
                    ) {
                        return
                    }
                    // Bookkeeping is updated before setForeground, so a throwing setForeground
                    // still counts as posted.
                    lastPostedCounts = counts
                    lastPostedAtMs = now
                    setForeground(
                        LibraryIndexForeground.create(
                            applicationContext,
                            counts.first,
                            counts.second,
                            LibraryIndexForegroundKind.Content,
                            scanProgressStore.isPauseRequested() && !scanProgressStore.isHardStopRequested(),
                        ),
                    )
                }
                // Posts the banner once before indexing begins, bypassing the throttle.
                publishBanner(force = true)
                // The banner is forced at completion, e.g. (200, 200), but not for (0, 0), where
                // the total is zero.
                val progress: suspend (Int, Int) -> Unit = { processed, total ->
                    setProgress(libraryScanProgressData(processed, total))
                    publishBanner(force = processed >= total && total > 0)
                }
                if (incremental) {
                    indexService.runIncrementalIndex(progress)
                } else {
                    indexService.runInitialIndex(progress)
                }
                indexService.awaitClusterFlushDrained()
                Log.i(TAG, "success incremental=$incremental")
                // The continuations are reached only on the success path.
                indexScheduler.scheduleClipBackfillContinuation()
                unconfirmedBackfillCoordinator.scheduleResumeBackfill()
                Result.success()
            } catch (e: Throwable) {
                Log.e(
                    TAG,
                    "index failed incremental=${inputData.getBoolean(LibraryIndexWorkerKeys.INCREMENTAL, false)} attempt=$runAttemptCount",
                    e,
                )
                // Any failure, including one from the scheduling calls, maps to retry; incremental
                // is out of scope here, so the flag is read again.
                Result.retry()
            } finally {
                // Runs after either outcome and logs only when WorkManager stopped the worker.
                if (isStopped) {
                    Log.w(TAG, "stopped reason=$stopReason")
                }
            }

        companion object {
            private const val TAG = "LibraryIndexWorker"
        }
    }
