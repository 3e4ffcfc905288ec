package com.sysatra.feature.timeline

import com.sysatra.core.database.DuplicatePairKey
import com.sysatra.core.database.DuplicatePairRejectDao
import com.sysatra.core.database.DuplicatePairRejectEntity
import com.sysatra.core.database.LocalAssetDao
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
    private val duplicatePairRejectDao: DuplicatePairRejectDao
) {
    /**
     * Returns null when detachFromSceneWithPlan returns null.
     */
    suspend fun detachFromScene(photoId: Long): Long? =
        detachFromSceneWithPlan(photoId, emptySet())?.viewerStayId

    /** 重复组内变更代表图 */
    suspend fun setDuplicateRepresentative(photoId: Long): Boolean {
        val entity = assetDao.getById(photoId) ?: return false
        // A null or blank group id counts as not being in any group.
        val groupId = entity.duplicateGroupId?.takeIf { it.isNotBlank() } ?: return false
        val members = assetDao.getByDuplicateGroupId(groupId)
        // A single-member group has no other photo to become the representative.
        if (members.size < 2) return false
        val result = BurstClusterMutator.changeDuplicateRepresentative(
            members, photoId
        ) ?: return false
        assetDao.upsertAll(result.updatedEntities)
        return true
    }

    /** 重复组内标记不是重复。
     * 返回本次新增的 reject key（[DuplicatePairRejectOutcome.insertedKeys]）及 dissolve 前的原始快照。 */
    suspend fun markNotDuplicate(photoId: Long): DuplicatePairRejectOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        val groupId = entity.duplicateGroupId?.takeIf { it.isNotBlank() } ?: return null
        val members = assetDao.getByDuplicateGroupId(groupId)
        val result = BurstClusterMutator.dissolveFromDuplicateGroup(
            entity, members
        ) ?: return null
        // 与 dissolve 返回的 `otherIds` 逐一配对写 reject 行；忽略已存在的 pair_key，只插新增的。
        val existingKeys = duplicatePairRejectDao.allPairKeys().toHashSet()
        // One timestamp is shared by every reject row written in this call.
        val nowMs = System.currentTimeMillis()
        val newRows = ArrayList<DuplicatePairRejectEntity>()
        val insertedKeys = ArrayList<String>()
        for (otherId in result.otherIds) {
            val key = DuplicatePairKey.make(photoId, otherId)
            if (key in existingKeys) continue
            // Skips an id that appears more than once in otherIds, so no pair key is inserted
            // twice in one call.
            if (key in insertedKeys) continue
            val (low, high) = DuplicatePairKey.ordered(photoId, otherId)
            newRows.add(
                DuplicatePairRejectEntity(
                    pairKey = key,
                    idLow = low,
                    idHigh = high,
                    createdMs = nowMs
                )
            )
            insertedKeys.add(key)
        }
        // If every pair was already rejected, return null without writing anything, so the group
        // is left intact even though dissolve produced updates.
        if (insertedKeys.isEmpty()) {
            // 无新增配对（全部已被标记过），不写回任何变更。
            return null
        }
        duplicatePairRejectDao.insertAll(newRows)
        assetDao.upsertAll(result.updatedEntities)
        applyDuplicateClusterWindowPatches(result.updatedEntities)
        refreshCrossCutChipCounts()
        return DuplicatePairRejectOutcome(
            insertedKeys = insertedKeys,
            originalSnapshots = result.originalSnapshots
        )
    }
}
