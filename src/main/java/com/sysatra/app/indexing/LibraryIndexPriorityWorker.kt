/*
 * Reads a comma-separated list of media ids from the input data, shows a foreground progress
 * notification (the capsule), and then either yields with a retry or hands the ids to
 * doWorkPriority. publishBanner, the two hold helpers and doWorkPriority share their state through
 * Ref cells created in doWork. publishBanner reads and writes that state only while holding
 * foregroundMutex. The first banner must be forced before the hold checks run, because both checks
 * depend on whether a capsule became visible. Any thrown failure ends as a retry.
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
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

@HiltWorker
class LibraryIndexPriorityWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    internal val indexService: LibraryIndexService,
    private val placeCoverageStore: PlaceCoverageStore,
    internal val scanProgressStore: LibraryScanProgressStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    internal val indexScheduler: LibraryIndexScheduler,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Entries that do not parse as Long are dropped, so "1, 2,x" gives [1] because " 2"
            // keeps its space; a missing key gives an empty list.
            val mediaIds = inputData.getString("priority_media_ids")
                ?.split(MEDIA_ID_DELIMITER)
                ?.mapNotNull(String::toLongOrNull)
                .orEmpty()
            // Success rather than retry, because a retry would read the same input and again find
            // no ids.
            if (mediaIds.isEmpty()) {
                Log.w(TAG, "skip: empty mediaIds")
                return Result.success()
            }
            Log.i(TAG, "start priority count=${mediaIds.size} attempt=$runAttemptCount")
            // Refs act as mutable cells shared with the helpers below.
            // publishBanner reads and writes them while holding foregroundMutex.
            val lastBannerCounts = Ref.ObjectRef<Pair<Int, Int>?>()
            val lastBannerPublishAt = Ref.LongRef()
            val foregroundCapsuleVisible = Ref.BooleanRef()
            val organizingCapsuleSettled = Ref.BooleanRef()
            val foregroundPauseMode = Ref.BooleanRef()
            val foregroundMutex = Mutex()
            coroutineScope {
                // If no capsule should be shown, this cancels the notification and leaves
                // foregroundCapsuleVisible false, so a pause or people goal below leads to a yield
                // instead of a hold.
                publishBanner(
                    foregroundMutex = foregroundMutex,
                    foregroundCapsuleVisible = foregroundCapsuleVisible,
                    organizingCapsuleSettled = organizingCapsuleSettled,
                    foregroundPauseMode = foregroundPauseMode,
                    lastBannerCounts = lastBannerCounts,
                    lastBannerPublishAt = lastBannerPublishAt,
                    force = true,
                )
                // The || short-circuits, so the people-goal check runs only after the pause check
                // returns false, that is, after it either found no pause or finished holding.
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
                    // This value returns from coroutineScope and becomes the result of doWork, so
                    // doWorkPriority is skipped for this attempt.
                    return@coroutineScope Result.retry()
                }
                doWorkPriority(
                    mediaIds = mediaIds,
                    releaseForeground = organizingCapsuleSettled,
                    promoted = foregroundCapsuleVisible,
                    publishLock = foregroundMutex,
                    posted = lastBannerCounts,
                    postedPaused = foregroundPauseMode,
                    postedAtMs = lastBannerPublishAt,
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "priority index failed attempt=$runAttemptCount", t)
            // Every failure is mapped to retry, so WorkManager runs the worker again with a higher
            // runAttemptCount.
            Result.retry()
        } finally {
            // Only logs; the result chosen above is returned unchanged.
            if (isStopped) {
                Log.w(TAG, "stopped reason=$stopReason")
            }
        }
    }

    /**
     * Under the lock, this either withdraws the capsule or publishes fresh counts. A publish
     * happens when forced, when pause mode flipped since the last publish, or when shouldRepublish
     * accepts the change in counts and the time elapsed. On every publish the Ref cells are
     * updated before setForeground is called.
     */
    internal suspend fun publishBanner(
        foregroundMutex: Mutex,
        foregroundCapsuleVisible: Ref.BooleanRef,
        organizingCapsuleSettled: Ref.BooleanRef,
        lastBannerCounts: Ref.ObjectRef<Pair<Int, Int>?>,
        foregroundPauseMode: Ref.BooleanRef,
        lastBannerPublishAt: Ref.LongRef,
        force: Boolean = false,
    ) {
        foregroundMutex.withLock {
            if (!indexService.shouldPresentOrganizingCapsule()) {
                LibraryIndexForeground.cancelContent(applicationContext)
                // A capsule that was shown and is no longer needed counts as settled.
                if (foregroundCapsuleVisible.element) {
                    organizingCapsuleSettled.element = true
                }
                return
            }
            var bannerCounts = LibraryIndexForeground.bannerCounts(
                placeCoverageStore,
                scanProgressStore,
                analysisPreferences,
            )
            // A total of zero keeps the last published pair, so (0, 0) after (5, 20) shows (5, 20)
            // again. Before any publish the zero pair is used.
            if (bannerCounts.second <= 0) {
                lastBannerCounts.element?.let { bannerCounts = it }
            }
            // A hard stop overrides a pause, so the banner shows as paused only for a plain pause.
            val pauseMode = scanProgressStore.isPauseRequested() && !scanProgressStore.isHardStopRequested()
            val now = SystemClock.elapsedRealtime()
            val pauseChanged = pauseMode != foregroundPauseMode.element
            val shouldPublish = force ||
                pauseChanged ||
                LibraryIndexForegroundProgress.shouldRepublish(
                    previous = lastBannerCounts.element,
                    next = bannerCounts,
                    elapsedMs = now - lastBannerPublishAt.element,
                )
            // Skipping leaves lastBannerPublishAt unchanged, so the elapsed time keeps growing
            // until a later call publishes.
            if (!shouldPublish) return
            lastBannerCounts.element = bannerCounts
            lastBannerPublishAt.element = now
            foregroundPauseMode.element = pauseMode
            foregroundCapsuleVisible.element = true
            setForeground(
                LibraryIndexForeground.create(
                    applicationContext,
                    bannerCounts.first,
                    bannerCounts.second,
                    LibraryIndexForegroundKind.Content,
                    paused = pauseMode,
                ),
            )
        }
    }

    /**
     * Returns true only when a pause is active, no hard stop is set and no capsule is visible.
     * With a capsule visible, it republishes the banner in paused form and polls every
     * DEFER_HOLD_MS until the worker stops, the pause ends or a hard stop arrives. It then returns
     * false so that work continues.
     */
    internal suspend fun holdWhileUserPaused(
        foregroundCapsuleVisible: Ref.BooleanRef,
        foregroundMutex: Mutex,
        organizingCapsuleSettled: Ref.BooleanRef,
        lastBannerCounts: Ref.ObjectRef<Pair<Int, Int>?>,
        foregroundPauseMode: Ref.BooleanRef,
        lastBannerPublishAt: Ref.LongRef,
    ): Boolean {
        if (!scanProgressStore.isPauseRequested() || scanProgressStore.isHardStopRequested()) {
            return false
        }
        // Without a visible capsule there is nothing to hold, so the worker yields.
        if (!foregroundCapsuleVisible.element) {
            Log.i(TAG, "yield clip: paused without capsule")
            return true
        }
        Log.i(TAG, "hold foreground: user paused")
        publishBanner(
            foregroundMutex = foregroundMutex,
            foregroundCapsuleVisible = foregroundCapsuleVisible,
            organizingCapsuleSettled = organizingCapsuleSettled,
            foregroundPauseMode = foregroundPauseMode,
            lastBannerCounts = lastBannerCounts,
            lastBannerPublishAt = lastBannerPublishAt,
            force = true,
        )
        while (
            !isStopped &&
            scanProgressStore.isPauseRequested() &&
            !scanProgressStore.isHardStopRequested()
        ) {
            delay(DEFER_HOLD_MS)
        }
        return false
    }

    /**
     * Mirrors holdWhileUserPaused for the people goal. It yields only when no capsule is visible.
     * Otherwise it polls until the worker stops, a hard stop or pause appears, the capsule
     * settles, or parking is no longer wanted. Every path after the first check returns false.
     */
    internal suspend fun holdWhilePeopleGoal(
        foregroundCapsuleVisible: Ref.BooleanRef,
        organizingCapsuleSettled: Ref.BooleanRef,
    ): Boolean {
        if (!indexService.shouldParkSearchForPeople()) {
            return false
        }
        // Without a visible capsule there is nothing to hold, so the worker yields.
        if (!foregroundCapsuleVisible.element) {
            Log.i(TAG, "yield clip: people goal without capsule")
            return true
        }
        Log.i(TAG, "hold foreground: people goal holds the slot")
        while (
            !isStopped &&
            !scanProgressStore.isHardStopRequested() &&
            !scanProgressStore.isPauseRequested() &&
            !organizingCapsuleSettled.element
        ) {
            if (!indexService.shouldParkSearchForPeople()) {
                return false
            }
            delay(DEFER_HOLD_MS)
        }
        return false
    }

    /**
     * Adds no members of its own, so it differs from BackgroundSliceElapsed only by its type.
     */
    internal class OrganizingCapsuleSettled : PriorityIndexYield()

    internal class BackgroundSliceElapsed : PriorityIndexYield()

    companion object {
        private const val TAG = "LibraryIndexPriorityWorker"
        /**
         * Must match the separator used in the priority_media_ids input, or the whole string fails
         * to parse and is dropped.
         */
        private const val MEDIA_ID_DELIMITER = ","
        private const val BACKGROUND_SLICE_MS = 8L * 60_000L
        private const val BANNER_REFRESH_MS = 2_000L
        private const val PEOPLE_HOLD_DEFER_MS = 15_000L
        /**
         * The polling interval for both hold loops, so a resume or stop is seen within about two
         * seconds.
         */
        private const val DEFER_HOLD_MS = 2_000L
    }
}
