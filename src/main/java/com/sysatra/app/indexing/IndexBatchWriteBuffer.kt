/*
 * Buffers LocalAssetEntity rows for batched writes. Callers append rows, poll shouldFlush, and
 * call drain to take the batch, which resets both the count and the time window.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.LocalAssetEntity

import java.util.ArrayList

/**
 * Accumulates index rows until a flush is due by count or elapsed time.
 */
class IndexBatchWriteBuffer(
    private val batchThreshold: Int,
    private val maxSaveIntervalMs: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val pending = ArrayList<LocalAssetEntity>()
    private var sinceLastSaveCount = 0
    // The time window starts at construction and restarts on each non-empty drain.
    private var sinceLastFlushAtMs = clock()

    val pendingCount: Int get() = pending.size

    fun append(entity: LocalAssetEntity) {
        pending.add(entity)
        sinceLastSaveCount++
    }

    // Order matters: an empty buffer never flushes, force overrides a pause, and a pause blocks
    // both triggers. With a threshold of 50, for example, it flushes on the 50th append, otherwise
    // once maxSaveIntervalMs has passed.
    fun shouldFlush(interactionPaused: Boolean, force: Boolean = false): Boolean {
        if (pending.isEmpty()) return false
        if (force) return true
        if (interactionPaused) return false
        if (sinceLastSaveCount >= batchThreshold) return true
        return clock() - sinceLastFlushAtMs >= maxSaveIntervalMs
    }

    /** Returns and clears pending rows; resets flush counters. */
    fun drain(): List<LocalAssetEntity> {
        if (pending.isEmpty()) return emptyList()
        val batch = pending.toList()
        pending.clear()
        sinceLastSaveCount = 0
        sinceLastFlushAtMs = clock()
        return batch
    }
}
