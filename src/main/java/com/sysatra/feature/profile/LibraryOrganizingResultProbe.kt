/*
 * Decides which library-organizing results can be offered, running its checks on the IO
 * dispatcher. evaluate puts a category into the set only when its private readiness check passes.
 * It counts wishlist matches separately, and only after location reading is complete.
 */
package com.sysatra.feature.profile

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageEvaluator
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirOrganizingGate
import com.sysatra.feature.wishlist.WishlistOrganizingMatch
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class LibraryOrganizingResultProbe @Inject constructor(
    private val database: SysaTraDatabase,
    private val scanProgressStore: LibraryScanProgressStore,
    private val indexStateStore: LibraryIndexStateStore,
    private val timeline: MemoryTimelineStore,
    private val wishlistMatch: WishlistOrganizingMatch,
) {
    /** Evaluates which organizing results are available, on the IO dispatcher. */
    suspend fun evaluate(
        scan: LibraryScanProgress,
        coverage: PlaceCoverageSnapshot,
        matchedCityCount: Int,
    ): LibraryOrganizingProbeResult = withContext(Dispatchers.IO) {
        // The set never holds Wishlist, People or Search, so at most Duplicates and Memoir.
        val available = buildSet {
            if (duplicatesReady(coverage)) add(LibraryOrganizingResult.Duplicates)
            if (memoirReady(scan, matchedCityCount)) add(LibraryOrganizingResult.Memoir)
        }
        LibraryOrganizingProbeResult(
            available = available,
            wishlistMatchCount = if (PlaceCoverageEvaluator.locationReadingComplete(coverage.report)) {
                wishlistMatch.matchCount()
            } else {
                // Before location reading finishes, the count is zero and the wishlist match is
                // not queried.
                0
            },
        )
    }

    private suspend fun duplicatesReady(coverage: PlaceCoverageSnapshot): Boolean {
        // Returns false early while content isn't ready or duplicate clustering is still active,
        // skipping the database read.
        if (!coverage.contentReady || scanProgressStore.duplicateClusteringActive.value) return false
        // A group counts only with two or more members: member counts [1, 1] give false, [1, 3]
        // give true.
        return database.localAssetDao()
            .getDuplicateGroupMemberCounts()
            .any { it.memberCount >= 2 }
    }

    private suspend fun memoirReady(
        scan: LibraryScanProgress,
        matchedCityCount: Int,
    ): Boolean {
        val complete = MemoirOrganizingGate.isComplete(
            isRunning = scan.isRunning,
            isPaused = scan.isPaused,
            isFinalizing = scan.isFinalizing,
            processedCount = scan.processedCount,
            totalCount = scan.totalCount,
            completedMediaCount = indexStateStore.getCompletedMediaCount().toInt(),
        )
        // A complete scan alone is not enough, since a matched city count of zero or below fails.
        if (!complete || matchedCityCount <= 0) return false
        // hasPersisted is checked first, so the eligible photo count is read only when nothing is
        // persisted.
        return timeline.hasPersisted() || timeline.eligiblePhotoCount() > 0
    }
}
