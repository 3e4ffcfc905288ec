/*
 * Turns a print queue into batches by first folding the queued ids down to representatives through
 * GridFoldRepresentatives. It then chunks those representatives into groups of at most
 * PER_BATCH_LIMIT, numbered from 1.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.GridFoldRepresentatives
import com.sysatra.core.database.LocalAssetGridProjection

object PrintBatchSplitter {
    const val PER_BATCH_LIMIT = 100

    fun split(
        queueMediaIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>
    ): List<PrintBatch> {
        val representatives = foldRepresentatives(queueMediaIds, assetsById)
        if (representatives.isEmpty()) return emptyList()

        // For example, 250 representatives give batches of 100, 100 and 50 with ids batch-1 to
        // batch-3. An id missing from assetsById stays in mediaIds but is dropped from assets, so
        // assets can be shorter than count.
        return representatives.chunked(PER_BATCH_LIMIT).mapIndexed { index, mediaIds ->
            PrintBatch(
                id = "batch-${index + 1}",
                index = index + 1,
                mediaIds = mediaIds,
                assets = mediaIds.mapNotNull(assetsById::get)
            )
        }
    }

    fun foldRepresentatives(
        queueMediaIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>
    ): List<Long> = GridFoldRepresentatives.fold(queueMediaIds, assetsById)
}
