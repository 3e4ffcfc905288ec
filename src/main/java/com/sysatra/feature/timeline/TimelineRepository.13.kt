package com.sysatra.feature.timeline

import com.sysatra.core.database.DuplicatePairRejectDao
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of TimelineRepository. It covers the duplicate-cluster
// undo, projection and fold logic. Members declared elsewhere in the class that this part uses:
//   suspend fun refreshCrossCutChipCounts()
//   fun applyWindowPatches(patches: List<TimelinePhoto>)
//   suspend fun markAsFoldedBatch(photoIds: List<Long>): List<Long>
@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
    private val duplicatePairRejectDao: DuplicatePairRejectDao,
) {
    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())

    suspend fun undoMarkNotDuplicate(outcome: DuplicatePairRejectOutcome): Boolean {
        if (outcome.rejectedPairKeys.isEmpty()) return false
        val deleted = duplicatePairRejectDao.deleteByPairKeys(outcome.rejectedPairKeys)
        // If nothing was deleted, no rejection was undone, so memberships stay as they are.
        if (deleted <= 0) return false

        // Restore cluster membership from the original snapshots; only the
        // cluster metadata fields are patched.
        val restored = assetDao.getByMediaIdsSafe(
            outcome.originalSnapshots.map { it.mediaId }
        ).associateBy { it.mediaId }.let { byId ->
            outcome.originalSnapshots.mapNotNull { snapshot ->
                val entity = byId[snapshot.mediaId] ?: return@mapNotNull null
                // All other fields come from the current row. Snapshots whose row is gone are
                // skipped.
                entity.copy(
                    duplicateGroupId = snapshot.duplicateGroupId,
                    duplicateRepresentative = snapshot.duplicateRepresentative,
                )
            }
        }
        if (restored.isEmpty()) return false

        // Storage is written before the window and chip counts are refreshed.
        assetDao.upsertAll(restored)
        applyDuplicateClusterWindowPatches(restored)
        refreshCrossCutChipCounts()
        return true
    }

    suspend fun markAsFolded(photoId: Long): Boolean {
        // True when the batch call returns any id.
        return markAsFoldedBatch(listOf(photoId)).isNotEmpty()
    }

    suspend fun projectDuplicateClusterPatches(
        photos: List<TimelinePhoto>,
        affectedIds: Collection<Long>,
    ): List<TimelinePhoto> {
        if (photos.isEmpty() || affectedIds.isEmpty()) return emptyList()
        val affected = affectedIds.toSet()
        val entityMap = assetDao.getByMediaIdsSafe(affected.toList()).associateBy { it.mediaId }
        if (entityMap.isEmpty()) return emptyList()

        val clusterSizeByGroupId = entityMap.values
            .mapNotNull { it.duplicateGroupId?.takeIf { g -> g.isNotBlank() } }
            .groupingBy { it }
            .eachCount()

        return photos.mapNotNull { photo ->
            val entity = if (photo.id in affected) entityMap[photo.id] else null
            entity?.let {
                val groupId = it.duplicateGroupId?.takeIf { id -> id.isNotBlank() }
                // Sizes count only the entities fetched for this call. A group id seen once gives
                // 1, which becomes null, so the photo shows as an unclustered representative.
                val size = groupId?.let { id -> clusterSizeByGroupId[id] }?.takeIf { s -> s >= 2 }
                // Representative is forced true when there is no group or no size of at least 2.
                // Only real clusters keep the stored flag.
                photo.copy(
                    duplicateGroupId = groupId,
                    duplicateClusterSize = size,
                    duplicateRepresentative = groupId == null || (size == null) ||
                        it.duplicateRepresentative,
                )
            }
        }
    }

    private fun applyDuplicateClusterWindowPatches(entities: List<LocalAssetEntity>) {
        if (entities.isEmpty()) return
        val entityMap = entities.associateBy { it.mediaId }

        val clusterSizeByGroupId = entities
            .mapNotNull { it.duplicateGroupId?.takeIf { g -> g.isNotBlank() } }
            .groupingBy { it }
            .eachCount()

        val patches = _timelinePhotos.value.mapNotNull { photo ->
            entityMap[photo.id]?.let { entity ->
                val groupId = entity.duplicateGroupId?.takeIf { id -> id.isNotBlank() }
                // Same rule as the projection, counted over the restored entities only. Two
                // sharing group "a" give size 2; one alone gives null.
                val size = groupId?.let { id -> clusterSizeByGroupId[id] }?.takeIf { s -> s >= 2 }
                photo.copy(
                    duplicateGroupId = groupId,
                    duplicateClusterSize = size,
                    duplicateRepresentative = groupId == null || (size == null) ||
                        entity.duplicateRepresentative,
                )
            }
        }
        applyWindowPatches(patches)
    }

}
