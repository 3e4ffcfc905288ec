package com.sysatra.core.datastore

object OriginalAutoSavePolicy {
    /**
     * Start is inclusive, end exclusive; an empty window list never allows saving.
     */
    fun allows(enabled: Boolean, createdAt: Long, windows: List<Pair<Long, Long>>): Boolean {
        if (!enabled) return false
        // An end of 0 means the window is still open.
        return windows.any { (startMillis, endMillis) ->
            createdAt >= startMillis && (endMillis == 0L || createdAt < endMillis)
        }
    }
}
