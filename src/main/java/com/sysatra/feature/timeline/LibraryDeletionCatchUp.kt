package com.sysatra.feature.timeline

/**
 * Decides which stored media ids are no longer present in the live media library.
 */
object LibraryDeletionCatchUp {
    /**
     * Keeps storedIds order and duplicates; an empty live set marks every stored id as orphaned.
     */
    fun orphanMediaIds(storedIds: Collection<Long>, liveMediaIds: Set<Long>): List<Long> {
        if (storedIds.isEmpty()) return emptyList()
        return storedIds.filter { it !in liveMediaIds }
    }

    /**
     * Deletion catch-up is skipped when there is no usable read access.
     */
    fun shouldSkipWithoutReadAccess(hasUsableReadAccess: Boolean): Boolean = !hasUsableReadAccess
}
