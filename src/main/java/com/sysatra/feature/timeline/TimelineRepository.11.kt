package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
) {
    // ── Photo merge / burst representative ──────────────────────

    suspend fun mergePhotos(
        sourceId: Long,
        targetId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        val source = assetDao.getById(sourceId) ?: return null
        val target = assetDao.getById(targetId) ?: return null

        // A photo with no burst group contributes an empty cluster, and the merge is still
        // attempted.
        val sourceCluster = source.burstGroupId?.let { assetDao.getByBurstGroupId(it) }.orEmpty()
        val targetCluster = target.burstGroupId?.let { assetDao.getByBurstGroupId(it) }.orEmpty()

        val result = BurstClusterMutator.mergePhotos(source, target, sourceCluster, targetCluster)
            ?: return null
        // Persist before planning so that a failed write throws before any plan or pending item is
        // built; every null return above this line leaves the database untouched.
        assetDao.upsertAll(result.updatedEntities)
        // The source's former cluster, unless the merge kept it as the target cluster.
        val remainingClusterId = source.burstGroupId?.takeIf { it != result.targetGroupId }
        // The keepers are every entity the merge rewrote, not only the target.
        val plan = SceneMutationCoordinator.planMerge(
            targetClusterId = result.targetGroupId,
            keeperId = targetId,
            keeperIds = result.updatedEntities.map { it.mediaId },
            remainingClusterId = remainingClusterId,
            visibleGridIds = visibleGridIds,
        )
        val item = sceneMutationPendingItem(
            kind = TimelineSceneMutationKind.Merge(
                keeperId = targetId,
                targetGroupId = result.targetGroupId,
                remainingClusterId = remainingClusterId,
            ),
            memberLocalIds = result.updatedEntities.map { it.mediaId.toString() },
        )
        return SceneMutationOutcome(plan, item = item)
    }

    suspend fun setBurstRepresentativeWithPlan(
        photoId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        // A blank group id counts as having no group, so the call returns null.
        val groupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return null
        val groupEntities = assetDao.getByBurstGroupId(groupId)
        // A single-member group has no other photo to promote.
        if (groupEntities.size < 2) return null

        val result = BurstClusterMutator.changeBurstRepresentative(groupEntities, photoId)
            ?: return null
        // groupEntities was read before this write and still lists the pre-change members used for
        // the plan and the pending item.
        assetDao.upsertAll(result.updatedEntities)
        val plan = SceneMutationCoordinator.planRepresentativeChange(
            result = result,
            clusterId = groupId,
            clusterMediaIds = groupEntities.map { it.mediaId },
            visibleGridIds = visibleGridIds,
        )
        val item = sceneMutationPendingItem(
            kind = TimelineSceneMutationKind.SetCover(
                clusterId = groupId,
                keeperId = result.newRepresentativeId,
                oldRepresentativeId = result.oldRepresentativeId,
            ),
            memberLocalIds = groupEntities.map { it.mediaId.toString() },
        )

        return SceneMutationOutcome(plan, item = item)
    }

    /**
     * Discards the plan; success means only that a representative change was applied and stored.
     */
    suspend fun setBurstRepresentative(photoId: Long): Boolean =
        setBurstRepresentativeWithPlan(photoId, emptySet()) != null

    suspend fun detachFromSceneWithPlan(
        photoId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        val groupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return null
        val clusterItems = assetDao.getByBurstGroupId(groupId)

        val result = BurstClusterMutator.detachFromScene(entity, clusterItems) ?: return null
        assetDao.upsertAll(result.updatedEntities)
        val plan = SceneMutationCoordinator.planDetach(
            result = result,
            clusterId = groupId,
            visibleGridIds = visibleGridIds,
        )
        // Pending members here are only the ids the detach affected, not the whole former cluster.
        return SceneMutationOutcome(
            plan = plan,
            viewerStayId = result.viewerStayId,
            item = sceneMutationPendingItem(
                kind = TimelineSceneMutationKind.Detach(
                    result = result,
                    sourceClusterId = groupId,
                ),
                memberLocalIds = result.affectedIds.map { it.toString() },
            ),
        )
    }

}
