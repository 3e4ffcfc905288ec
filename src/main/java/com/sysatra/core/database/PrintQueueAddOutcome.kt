package com.sysatra.core.database

/**
 * Outcome of an add operation into the print queue.
 *
 * [Mixed] covers the partial case where some items were added and some were skipped.
 */
sealed class PrintQueueAddOutcome {
    /** All requested items were added. */
    data class Added(val count: Int) : PrintQueueAddOutcome()

    /** All requested items already existed; nothing added. */
    data object AllDuplicates : PrintQueueAddOutcome()

    /** Mixed: some added, some silently skipped (already in queue). */
    data class Mixed(val added: Int, val skipped: Int) : PrintQueueAddOutcome()
}
