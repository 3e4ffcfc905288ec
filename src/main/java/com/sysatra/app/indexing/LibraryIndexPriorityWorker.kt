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
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltWorker
class LibraryIndexPriorityWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val indexService: LibraryIndexService,
    private val placeCoverageStore: PlaceCoverageStore,
    private val scanProgressStore: LibraryScanProgressStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val indexScheduler: LibraryIndexScheduler,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Tokens that do not parse as longs are dropped. A missing key gives an empty list.
            val mediaIds = inputData.getString("priority_media_ids")
                ?.split(MEDIA_ID_DELIMITER)
                ?.mapNotNull(String::toLongOrNull)
                .orEmpty()
            // With nothing to index, the run reports success rather than retry.
            if (mediaIds.isEmpty()) {
                Log.w(TAG, "skip: empty mediaIds")
                return Result.success()
            }
            Log.i(TAG, "start priority count=${mediaIds.size} attempt=$runAttemptCount")
            // Single-element arrays act as mutable cells shared with the helpers below.
            // publishBanner reads and writes them while holding foregroundMutex.
            val lastBannerCounts = arrayOfNulls<Pair<Int, Int>>(1)
            val lastBannerPublishAt = LongArray(1)
            val foregroundCapsuleVisible = BooleanArray(1)
            val organizingCapsuleSettled = BooleanArray(1)
            val foregroundPauseMode = BooleanArray(1)
            val foregroundMutex = Mutex()
            coroutineScope {
                // This first publish is forced so the capsule is visible before the hold checks
                // run. The holds yield when it is not visible.
                publishBanner(
                    foregroundMutex = foregroundMutex,
                    foregroundCapsuleVisible = foregroundCapsuleVisible,
                    organizingCapsuleSettled = organizingCapsuleSettled,
                    foregroundPauseMode = foregroundPauseMode,
                    lastBannerCounts = lastBannerCounts,
                    lastBannerPublishAt = lastBannerPublishAt,
                    force = true,
                )
                // The people-goal hold is checked only when the pause hold returns false. Either
                // one returning true means no capsule was shown, and the run retries.
                val shouldYield = holdWhileUserPaused(
                    foregroundCapsuleVisible = foregroundCapsuleVisible,
                    foregroundMutex = foregroundMutex,
                    organizingCapsuleSettled = organizingCapsuleSettled,
                    foregroundPauseMode = foregroundPauseMode,
                    lastBannerCounts = lastBannerCounts,
                    lastBannerPublishAt = lastBannerPublishAt,
                ) || holdWhilePeopleGoal(
                    foregroundCapsuleVisible = foregroundCapsuleVisible,
                    organizingCapsuleSettled = organizingCapsuleSettled,
                )
                if (shouldYield) {
                    return@coroutineScope Result.retry()
                }
                indexService.indexPriority(mediaIds)
                Result.success()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "priority index failed attempt=$runAttemptCount", t)
            // Any throwable from the block leads to a retry, and the failing attempt number is
            // logged.
            Result.retry()
        } finally {
            if (isStopped) {
                Log.w(TAG, "stopped reason=$stopReason")
            }
        }
    }

    private suspend fun publishBanner(
        foregroundMutex: Mutex,
        foregroundCapsuleVisible: BooleanArray,
        organizingCapsuleSettled: BooleanArray,
        foregroundPauseMode: BooleanArray,
        lastBannerCounts: Array<Pair<Int, Int>?>,
        lastBannerPublishAt: LongArray,
        force: Boolean = false,
    ) {
        foregroundMutex.withLock {
            if (!indexService.shouldPresentOrganizingCapsule()) {
                LibraryIndexForeground.cancelContent(applicationContext)
                // A capsule that was shown and is no longer needed counts as settled.
                if (foregroundCapsuleVisible[0]) {
                    organizingCapsuleSettled[0] = true
                }
                return
            }
            var bannerCounts = LibraryIndexForeground.bannerCounts(
                placeCoverageStore,
                scanProgressStore,
                analysisPreferences,
            )
            if (bannerCounts.second <= 0) {
                // A non-positive second count falls back to the last published pair, so the banner
                // does not drop to zero between refreshes. Before any publish, the fresh counts
                // stand.
                lastBannerCounts[0]?.let { bannerCounts = it }
            }
            // A hard stop overrides a pause, so the banner never shows the paused form during a
            // hard stop.
            val pauseMode = scanProgressStore.isPauseRequested && !scanProgressStore.isHardStopRequested
            val now = SystemClock.elapsedRealtime()
            val pauseChanged = pauseMode != foregroundPauseMode[0]
            val shouldPublish = force ||
                pauseChanged ||
                LibraryIndexForegroundProgress.shouldRepublish(
                    lastPublished = lastBannerCounts[0],
                    next = bannerCounts,
                    elapsedSinceLastPublishMs = now - lastBannerPublishAt[0],
                )
            if (!shouldPublish) return
            // Cached state changes only when a publish happens. This keeps the next
            // shouldRepublish comparing against what was last shown.
            lastBannerCounts[0] = bannerCounts
            lastBannerPublishAt[0] = now
            foregroundPauseMode[0] = pauseMode
            foregroundCapsuleVisible[0] = true
            setForeground(
                LibraryIndexForeground.create(
                    applicationContext,
                    bannerCounts.first,
                    bannerCounts.second,
                    LibraryIndexForegroundKind.Content,
                    pauseMode = pauseMode,
                ),
            )
        }
    }

    private suspend fun holdWhileUserPaused(
        foregroundCapsuleVisible: BooleanArray,
        foregroundMutex: Mutex,
        organizingCapsuleSettled: BooleanArray,
        foregroundPauseMode: BooleanArray,
        lastBannerCounts: Array<Pair<Int, Int>?>,
        lastBannerPublishAt: LongArray,
    ): Boolean {
        // A hard stop wins over a pause here too, matching pauseMode in publishBanner.
        if (!scanProgressStore.isPauseRequested || scanProgressStore.isHardStopRequested) {
            return false
        }
        // Without a visible capsule there is nothing to hold, so the worker yields.
        if (!foregroundCapsuleVisible[0]) {
            Log.i(TAG, "yield clip: paused without capsule")
            return true
        }
        Log.i(TAG, "hold foreground: user paused")
        // Forced so the banner switches to its paused form even when the counts are unchanged.
        publishBanner(
            foregroundMutex = foregroundMutex,
            foregroundCapsuleVisible = foregroundCapsuleVisible,
            organizingCapsuleSettled = organizingCapsuleSettled,
            foregroundPauseMode = foregroundPauseMode,
            lastBannerCounts = lastBannerCounts,
            lastBannerPublishAt = lastBannerPublishAt,
            force = true,
        )
        // Polls every DEFER_HOLD_MS (2 s). Once the pause lifts, the hold returns false and
        // indexing runs in this same attempt.
        while (
            !isStopped &&
            scanProgressStore.isPauseRequested &&
            !scanProgressStore.isHardStopRequested
        ) {
            delay(DEFER_HOLD_MS)
        }
        return false
    }

    private suspend fun holdWhilePeopleGoal(
        foregroundCapsuleVisible: BooleanArray,
        organizingCapsuleSettled: BooleanArray,
    ): Boolean {
        if (!indexService.shouldParkSearchForPeople()) {
            return false
        }
        // Without a visible capsule there is nothing to hold, so the worker yields.
        if (!foregroundCapsuleVisible[0]) {
            Log.i(TAG, "yield clip: people goal without capsule")
            return true
        }
        Log.i(TAG, "hold foreground: people goal holds the slot")
        // The hold lasts while search for people stays parked. A pause, hard stop, worker stop or
        // settled capsule ends it, and indexing then goes ahead.
        while (
            !isStopped &&
            !scanProgressStore.isHardStopRequested &&
            !scanProgressStore.isPauseRequested &&
            !organizingCapsuleSettled[0]
        ) {
            if (!indexService.shouldParkSearchForPeople()) {
                return false
            }
            delay(DEFER_HOLD_MS)
        }
        return false
    }

    private class OrganizingCapsuleSettled : PriorityIndexYield()

    private class BackgroundSliceElapsed : PriorityIndexYield()

    companion object {
        private const val TAG = "LibraryIndexPriorityWorker"
        private const val MEDIA_ID_DELIMITER = ","
        private const val BACKGROUND_SLICE_MS = 8L * 60_000L
        private const val BANNER_REFRESH_MS = 2_000L
        private const val PEOPLE_HOLD_DEFER_MS = 15_000L
        private const val DEFER_HOLD_MS = 2_000L
    }
}
