/*
 * Marks each non-empty batch of person-tagged media as dirty with the rebuild scheduler. It uses
 * DuringScan priority while the scan progress store reports a running scan, and Normal otherwise.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.LibraryScanProgressStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AIRecommendationBatchHook @Inject constructor(
    private val scheduler: AIRecommendationRebuildScheduler,
    private val scanProgressStore: LibraryScanProgressStore,
) {
    fun finalizeAfterPersonTagging(mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        val priority = if (scanProgressStore.progress.value.isRunning) {
            AIRecommendationRebuildPriority.DuringScan
        } else {
            AIRecommendationRebuildPriority.Normal
        }
        // Duplicate ids collapse into a single entry before scheduling.
        scheduler.markDirty(
            AIRecommendationDirtyReason.IndexedBatch,
            mediaIds.toSet(),
            priority,
        )
    }
}
