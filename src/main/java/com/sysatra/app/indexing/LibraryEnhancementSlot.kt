/*
 * Decides whether index work should yield to enhancement work by passing the preference flags and
 * library coverage to LibraryAnalysisRunGate. Coverage is counted through the local asset DAO and
 * cached for a short window under one lock, which parks, the cache refresh and invalidate all
 * share. A disabled precondition or a failed query makes parks return false, so indexing goes on.
 */
package com.sysatra.app.indexing

import android.os.SystemClock
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryAnalysisRunGate
import com.sysatra.feature.common.LibraryEnhancementCoverage
import com.sysatra.feature.common.LibraryIndexScanRuntime
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decides whether an index run should yield to enhancement work, based on
 * [com.sysatra.feature.common.LibraryAnalysisRunGate] and the current library coverage.
 */
@Singleton
class LibraryEnhancementSlot @Inject constructor(
    private val database: SysaTraDatabase,
    private val analysisPreferences: LibraryAnalysisPreferences,
) {
    /**
     * Guards cachedAtMs and cachedCoverage together so they are always read and written as a pair.
     */
    private val cacheLock = Any()
    private var cachedAtMs = 0L
    private var cachedCoverage: LibraryEnhancementCoverage? = null

    fun invalidate() {
        synchronized(cacheLock) {
            cachedAtMs = 0L
            cachedCoverage = null
        }
    }

    /** True when the run gate does not permit [goal], so the index run should yield. */
    suspend fun parks(goal: LibraryAnalysisGoal): Boolean {
        // Each early false here means "do not yield": indexing continues.
        if (!LibraryIndexScanRuntime.permitsEnhancementModels()) return false
        val snapshot = analysisPreferences.snapshot.value
        if (!snapshot.peopleEnabled || !snapshot.photoAnalysisEnabled) return false
        val coverage = coverageOrNull() ?: return false
        val mlReady = true
        return !LibraryAnalysisRunGate.permits(
            goal = goal,
            primary = snapshot.primaryGoal,
            peopleEnabled = true,
            photosEnabled = mlReady,
            coverage = coverage,
        )
    }

    private suspend fun coverageOrNull(): LibraryEnhancementCoverage? {
        val now = SystemClock.elapsedRealtime()
        // The lock is held only around cache access, because the suspending query cannot run
        // inside synchronized. Two concurrent misses may therefore both query, and the last write
        // wins.
        synchronized(cacheLock) {
            // For example, a value cached at 10_000 ms is reused at 11_500 ms because 1_500 <
            // 2_000, but it is re-queried at 12_000 ms.
            cachedCoverage?.let { cached ->
                if (now - cachedAtMs < CACHE_MS) return cached
            }
        }
        // A failed query leaves any old cache untouched and returns null.
        val coverage = runCatching { queryCoverage() }.getOrNull() ?: return null
        synchronized(cacheLock) {
            cachedAtMs = SystemClock.elapsedRealtime()
            cachedCoverage = coverage
        }
        return coverage
    }

    private suspend fun queryCoverage(): LibraryEnhancementCoverage {
        val dao = database.localAssetDao()
        val nonVideoIndexed = dao.countIndexedNonVideoAssets()
        val staleFaces = dao.countIndexedWithStaleFaceIndex(7, 6)
        val categorizable = dao.countSemanticEligibleAssets()
        val clipCoverage = dao.countIndexedWithCurrentClipEmbedding()
        // For example, 100 indexed with 30 stale gives 70 processed, floored at 0. Semantic
        // processed is capped, so 120 embeddings over 100 eligible counts as 100.
        val withFaces = nonVideoIndexed - staleFaces
        return LibraryEnhancementCoverage(
            faceTotal = nonVideoIndexed,
            faceProcessed = withFaces.coerceAtLeast(0),
            semanticTotal = categorizable,
            semanticProcessed = clipCoverage.coerceAtMost(categorizable),
        )
    }

    private companion object {
        /** Avoid re-querying Room for coverage on every call. */
        const val CACHE_MS = 2_000L
    }
}
