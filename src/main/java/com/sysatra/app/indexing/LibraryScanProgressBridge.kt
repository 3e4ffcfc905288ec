/*
 * Mirrors the WorkManager state of the unique work "library_initial_index" into
 * LibraryScanProgressStore. On creation it launches two coroutines: one reloads the store from
 * persistence, and one collects the work's state changes and hands each list to applyWorkInfos.
 * That method branches on the state of the first WorkInfo only. Running and queued work copy their
 * progress counts into the store, success marks the scan complete and may show a one-time
 * celebration, and failure or cancellation clears a running scan that is not in turbo mode.
 */
package com.sysatra.app.indexing

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Singleton
class LibraryScanProgressBridge @Inject constructor(
    @ApplicationContext context: Context,
    private val scanProgressStore: LibraryScanProgressStore,
    private val completionStats: LibraryScanCompletionStats,
    private val profilePreferences: ProfilePreferencesStore,
    private val jobReader: LibraryIndexJobReader,
    private val memoirRebuildScheduler: MemoryTimelineRebuildScheduler,
) {
    /**
     * SupervisorJob keeps the long-lived collector alive if a sibling launch fails. Main.immediate
     * runs store updates on the main thread without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        scope.launch {
            scanProgressStore.hydrateFromPersistence()
        }
        scope.launch {
            WorkManager.getInstance(context)
                .getWorkInfosForUniqueWorkFlow("library_initial_index")
                .distinctUntilChanged()
                .collect { infos ->
                    applyWorkInfos(infos)
                }
        }
    }

    private fun applyWorkInfos(infos: List<WorkInfo>) {
        // No scheduled work: a non-turbo scan still shown as active is either resumed or cleared.
        val info = infos.firstOrNull() ?: run {
            val current = scanProgressStore.progress.value
            if (!current.isTurboActive && (current.isRunning || current.isFinalizing)) {
                scope.launch {
                    // jobReader decides whether an unscheduled but unfinished job should be
                    // resumed from persisted progress or dropped.
                    if (!jobReader.jobNeedsContinuation()) {
                        scanProgressStore.markIdle()
                    } else {
                        scanProgressStore.hydrateFromPersistence()
                    }
                }
            }
            return
        }
        when (info.state) {
            WorkInfo.State.RUNNING -> syncRunningProgress(info)
            WorkInfo.State.ENQUEUED -> bootstrapQueuedProgress(info)
            WorkInfo.State.SUCCEEDED -> {
                val current = scanProgressStore.progress.value
                // The guard skips a SUCCEEDED state that arrives when the store is not running, so
                // completion is handled only for a scan the store still shows as active.
                if (current.isRunning) {
                    scope.launch { handleScanSucceeded() }
                }
            }
            WorkInfo.State.FAILED,
            WorkInfo.State.CANCELLED,
            -> {
                val current = scanProgressStore.progress.value
                // A turbo scan in progress is left untouched.
                if (!current.isTurboActive && current.isRunning) {
                    scanProgressStore.markIdle()
                }
            }
            WorkInfo.State.BLOCKED -> Unit
        }
    }

    private fun syncRunningProgress(info: WorkInfo) {
        // -1 marks a key absent from the progress data.
        val processed = info.progress.getInt("scan_processed", -1)
        val total = info.progress.getInt("scan_total", -1)
        // Without a usable total, the store is reloaded only when it lacks a running total of its
        // own. Otherwise its current values stand.
        if (total <= 0) {
            val current = scanProgressStore.progress.value
            if (!current.isRunning || current.totalCount <= 0) {
                scope.launch { scanProgressStore.hydrateFromPersistence() }
            }
            return
        }
        val current = scanProgressStore.progress.value
        // Example: processed -1 with total 500 keeps the store's 120 when its total is also 500,
        // and becomes 0 when its total differs.
        val safeProcessed = when {
            processed >= 0 -> processed
            current.totalCount == total -> current.processedCount
            else -> 0
        }
        // A new total means a different scan, so the counters are reset instead of advanced.
        if (!current.isRunning || current.totalCount != total) {
            scanProgressStore.restoreRunning(totalCount = total, processedCount = safeProcessed)
            return
        }
        // Counts only move forward and are capped at total: 150 replaces 120, a stale 100 is
        // ignored. The ETA text is carried over.
        if (processed >= 0 && processed > current.processedCount) {
            scanProgressStore.updateProcessed(
                processedCount = processed.coerceAtMost(total),
                totalCount = total,
                etaText = current.etaText,
            )
        }
    }

    private suspend fun handleScanSucceeded() {
        // Total is read before markComplete, so the celebration is computed from this scan's
        // count.
        val total = scanProgressStore.progress.value.totalCount
        scanProgressStore.markComplete()
        jobReader.refreshSnapshot()
        // The preference makes the celebration appear at most once. It is set only after the
        // celebration is shown.
        if (profilePreferences.hasShownFirstCompletionMoment()) return
        if (total <= 0) return
        val stats = completionStats.compute(total)
        scanProgressStore.showCompletionCelebration(stats)
        profilePreferences.setHasShownFirstCompletionMoment(true)
    }

    private fun bootstrapQueuedProgress(info: WorkInfo) {
        val current = scanProgressStore.progress.value
        // A queued retry leaves an already running store with a known total alone.
        if (current.isRunning && current.totalCount > 0) return
        val total = info.progress.getInt("scan_total", -1)
        val processed = info.progress.getInt("scan_processed", -1)
        if (total > 0) {
            // A missing processed count (-1) starts at 0.
            scanProgressStore.restoreRunning(totalCount = total, processedCount = processed.coerceAtLeast(0))
        } else {
            scope.launch { scanProgressStore.hydrateFromPersistence() }
        }
    }
}
