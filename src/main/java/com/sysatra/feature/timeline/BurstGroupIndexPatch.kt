package com.sysatra.feature.timeline

/**
 * Per-group change to a [BurstGroupIndex]. A group is either refreshed with its full member list
 * or removed entirely.
 */
data class BurstGroupIndexPatch(
    val removeGroupIds: Set<String> = emptySet(),
    val updateGroups: Map<String, List<Long>> = emptyMap(),
) {
    /**
     * Applying an empty patch yields an index with the same content.
     */
    val isEmpty: Boolean get() = removeGroupIds.isEmpty() && updateGroups.isEmpty()
}
