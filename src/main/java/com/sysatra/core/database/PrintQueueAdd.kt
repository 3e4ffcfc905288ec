/*
 * Inserts media ids into the print queue one at a time and reports how many were added versus
 * skipped as duplicates.
 */
package com.sysatra.core.database

object PrintQueueAdd {

    /** Spacing between successive `addedAtMillis` values when several IDs
     *  are inserted in the same batch. */
    private const val ADDED_AT_STEP_MS = 1L

    suspend fun addMediaIds(
        dao: PrintQueueDao,
        mediaIds: List<Long>,
        nowMillis: Long = System.currentTimeMillis()
    ): PrintQueueAddOutcome {
        // Empty input reports AllDuplicates, the same outcome as when nothing new is added.
        if (mediaIds.isEmpty()) {
            return PrintQueueAddOutcome.AllDuplicates
        }
        val existing = dao.getAllMediaIds().toSet()
        val seenInBatch = LinkedHashSet<Long>()
        var added = 0
        var duplicates = 0
        // Only inserts advance tick, so at nowMillis 1000, ids [5,7] get 1000 and 1001.
        var tick = nowMillis
        for (id in mediaIds) {
            if (existing.contains(id) || seenInBatch.contains(id)) {
                duplicates += 1
                continue
            }
            seenInBatch.add(id)
            dao.insert(PrintQueueEntity(mediaId = id, addedAtMillis = tick))
            tick += ADDED_AT_STEP_MS
            added += 1
        }
        // With 9 already queued, [5,5,9] gives Mixed(1, 2).
        return when {
            added == 0 -> PrintQueueAddOutcome.AllDuplicates
            duplicates == 0 -> PrintQueueAddOutcome.Added(added)
            else -> PrintQueueAddOutcome.Mixed(added, duplicates)
        }
    }
}
