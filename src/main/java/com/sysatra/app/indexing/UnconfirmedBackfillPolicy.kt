package com.sysatra.app.indexing

/**
 * All values are compile-time constants, inlined where used.
 */
object UnconfirmedBackfillPolicy {
    const val batchLimit: Int = 300
    const val priorityWorkName: String = "library_index_priority"
    /** Wait before starting priority backfill. */
    const val resumeDebounceMs: Long = 400L
}
