/*
 * Splits screenshots into fixed-size batches, oldest first, for review. create sorts the items and
 * fills the first batch. deselect, reselect and toggle mark current-batch items to spare.
 * commitBatch records deletions, pulls the next batch from the pool and clears the marks.
 */
package com.sysatra.feature.timeline

import kotlin.comparisons.compareBy

data class ScreenshotCleanSession(
    private val batchSize: Int,
    val pool: List<ScreenshotCleanItem>,
    val currentBatch: List<ScreenshotCleanItem>,
    val deselectedIds: Set<String>,
    val deletedIds: List<String>,
    val completedBatchCount: Int,
) {

    val isComplete: Boolean get() = pool.isEmpty() && currentBatch.isEmpty()

    val remainingAfterCurrent: Int get() = pool.size

    val batchDeletable: List<String>
        get() = currentBatch.map { it.localId }.filter { it !in deselectedIds }

    fun deselect(localId: String): ScreenshotCleanSession {
        // Only ids in the current batch can be deselected, but reselect removes any id.
        if (currentBatch.none { it.localId == localId }) return this
        return copy(deselectedIds = deselectedIds + localId)
    }

    fun reselect(localId: String): ScreenshotCleanSession {
        return copy(deselectedIds = deselectedIds - localId)
    }

    fun toggle(localId: String): ScreenshotCleanSession =
        if (localId in deselectedIds) reselect(localId) else deselect(localId)

    fun commitBatch(deleted: List<String>): ScreenshotCleanSession {
        val batchIds = currentBatch.map(ScreenshotCleanItem::localId).toSet()
        // Ids outside the current batch are dropped, so only this batch's deletions are recorded.
        val newlyDeleted = deleted.filter { it in batchIds }
        // For 30 items and size 24, the first commit leaves a batch of 6 and an empty pool. The
        // second commit makes isComplete true, and later commits still raise completedBatchCount.
        val nextBatch = pool.take(batchSize)
        return copy(
            pool = pool.drop(batchSize),
            currentBatch = nextBatch,
            deselectedIds = emptySet(),
            deletedIds = deletedIds + newlyDeleted,
            completedBatchCount = completedBatchCount + 1,
        )
    }

    companion object {
        fun create(items: List<ScreenshotCleanItem>, batchSize: Int): ScreenshotCleanSession {
            // A size of zero or less becomes 1, because take(0) would leave a batch that never
            // advances.
            val size = batchSize.coerceAtLeast(1)
            // Ties on date are broken by localId, and undated items (Long.MIN_VALUE) come first.
            val sorted = items.sortedWith(compareBy({ it.sortDateMillis }, { it.localId }))
            return ScreenshotCleanSession(
                batchSize = size,
                pool = sorted.drop(size),
                currentBatch = sorted.take(size),
                deselectedIds = emptySet(),
                deletedIds = emptyList(),
                completedBatchCount = 0,
            )
        }
    }
}
