/*
 * Maintains album lifecycle batches: one suspend pass hides stale, never-hidden active batches for
 * a week through the DAO, another plans without writing how to drop deleted photos from open AI
 * suggestion batches. The planner only returns RemovedPhotosPlan values; storing kept ids and
 * acknowledging batches whose kept local ids are empty is up to the caller.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.AlbumLifecycleBatchDao
import com.sysatra.core.database.AlbumLifecycleBatchEntity
import java.util.concurrent.TimeUnit

object AlbumLifecycleBatchPruner {
    const val BATCH_HIDE_DAYS: Int = 7

    suspend fun pruneStaleSuggestions(
        dao: AlbumLifecycleBatchDao,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // Example: with nowMillis at day 30, batches created before day 23 are hidden until day
        // 37; a batch whose hiddenUntilMillis is already set is left alone, so later runs never
        // extend it.
        val staleCutoff = nowMillis - TimeUnit.DAYS.toMillis(BATCH_HIDE_DAYS.toLong())
        val hiddenUntil = nowMillis + TimeUnit.DAYS.toMillis(BATCH_HIDE_DAYS.toLong())
        dao.getActiveBatches().forEach { batch ->
            if (batch.createdAtMillis < staleCutoff && batch.hiddenUntilMillis == null) {
                dao.upsert(batch.copy(hiddenUntilMillis = hiddenUntil))
            }
        }
    }

    /** 规划从 AI 主题建议的快照数组中摘除已删除资产 */
    fun planPruneRemovedPhotosFromAiBatches(
        batches: List<AlbumLifecycleBatchEntity>,
        removedLocalIds: Set<String>,
        removedFingerprintIds: Set<String>,
        localIdsOf: (AlbumLifecycleBatchEntity) -> List<String>,
        fingerprintIdsOf: (AlbumLifecycleBatchEntity) -> List<String>,
        kindAiSuggestion: String = "ai_suggestion",
    ): List<RemovedPhotosPlan> {
        if (removedLocalIds.isEmpty() && removedFingerprintIds.isEmpty()) return emptyList()
        val out = mutableListOf<RemovedPhotosPlan>()
        for (batch in batches) {
            if (batch.kindRaw != kindAiSuggestion) continue
            if (batch.dismissedAtMillis != null || batch.ackedAtMillis != null) continue
            val ids = localIdsOf(batch)
            val fps = fingerprintIdsOf(batch)
            val newIds = ids.filterNot { it in removedLocalIds }
            val newFps = fps.filterNot { it in removedFingerprintIds }
            // No plan when neither list lost an entry; e.g. ids [a, b] with removed {b} gives
            // keptLocalIds [a] and ackEmpty false.
            if (newIds.size == ids.size && newFps.size == fps.size) continue
            out +=
                RemovedPhotosPlan(
                    batch = batch,
                    keptLocalIds = newIds,
                    keptFingerprintIds = newFps,
                    ackEmpty = newIds.isEmpty(),
                )
        }
        return out
    }

    data class RemovedPhotosPlan(
        val batch: AlbumLifecycleBatchEntity,
        val keptLocalIds: List<String>,
        val keptFingerprintIds: List<String>,
        val ackEmpty: Boolean,
    )
}
