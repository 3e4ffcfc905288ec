package com.sysatra.app.indexing

import com.sysatra.core.database.LocalAssetEntity

/**
 * Drains the index write buffer and upserts the batch when the buffer reports a flush is due.
 */
internal class LibraryIndexBatchFlushCoordinator(
    private val buffer: IndexBatchWriteBuffer,
    private val upsertBatch: suspend (List<LocalAssetEntity>) -> List<LocalAssetEntity>,
) {
    suspend fun flushIfNeeded(interactionPaused: Boolean, force: Boolean = false): List<LocalAssetEntity> {
        // An empty list means either no flush was due or nothing was pending; upsert is never
        // called with an empty batch.
        if (!buffer.shouldFlush(interactionPaused, force)) return emptyList()
        val pending = buffer.drain()
        if (pending.isEmpty()) return emptyList()
        return upsertBatch(pending)
    }
}
