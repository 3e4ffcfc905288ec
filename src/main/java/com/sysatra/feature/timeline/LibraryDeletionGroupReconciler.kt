/*
 * Repairs a duplicate or burst group from the members still left in it, returning updated copies
 * to store, where an empty list means nothing needs writing. A group with fewer than two members
 * is dissolved. A group that lost its representative gets a new one.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

/**
 * Keeps duplicate and burst groups in a valid state after individual photos are removed.
 */
object LibraryDeletionGroupReconciler {
    const val MIN_GROUP_SIZE = 2

    fun reconcileDuplicateGroup(remaining: List<LocalAssetEntity>): List<LocalAssetEntity> {
        if (remaining.isEmpty()) return emptyList()
        // A lone survivor is ungrouped. It is left out of the result if it already has no group id
        // and no representative flag.
        if (remaining.size < MIN_GROUP_SIZE) {
            return remaining.mapNotNull { entity ->
                if (entity.duplicateGroupId == null && !entity.duplicateRepresentative) {
                    null
                } else {
                    entity.copy(
                        duplicateGroupId = null,
                        duplicateRepresentative = false,
                    )
                }
            }
        }
        // A surviving representative means the group is still valid, so nothing changes.
        if (remaining.any { it.duplicateRepresentative }) return emptyList()
        // The lowest media id wins: survivors 12, 7 and 30 make 7 the representative and clear the
        // flag on 12 and 30.
        val newRepresentativeId = remaining.minOf { it.mediaId }
        return remaining.map { entity ->
            entity.copy(duplicateRepresentative = entity.mediaId == newRepresentativeId)
        }
    }

    fun reconcileBurstGroup(remaining: List<LocalAssetEntity>): List<LocalAssetEntity> {
        if (remaining.isEmpty()) return emptyList()
        // The dissolve step also clears the user's representative override, and keeps a survivor
        // only if any of the three burst fields is set.
        if (remaining.size < MIN_GROUP_SIZE) {
            return remaining.mapNotNull { entity ->
                if (
                    entity.burstGroupId == null &&
                    !entity.burstRepresentative &&
                    !entity.userBurstRepresentativeOverride
                ) {
                    null
                } else {
                    entity.copy(
                        burstGroupId = null,
                        burstRepresentative = false,
                        userBurstRepresentativeOverride = false,
                    )
                }
            }
        }
        if (remaining.any { it.burstRepresentative }) return emptyList()
        // Takes the member BurstClusterMutator elects. If it elects none, the lowest media id is
        // used, as for duplicates.
        val newRepresentativeId = BurstClusterMutator.electBestRepresentative(remaining)?.mediaId
            ?: remaining.minOf { it.mediaId }
        return remaining.map { entity ->
            entity.copy(burstRepresentative = entity.mediaId == newRepresentativeId)
        }
    }
}
