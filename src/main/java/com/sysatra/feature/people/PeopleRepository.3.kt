package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val faceDao: PhotoFaceDao,
    private val clusterDao: PersonClusterDao,
    private val namingPipeline: PersonNamingPipeline,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val coverStore: PersonCoverStore
) {
    suspend fun movePhotosToNamedGroup(
        source: NamedGroup,
        mediaIds: Set<Long>,
        target: NamedGroup
    ): Int {
        if (mediaIds.isEmpty() || source.id == target.id) return 0
        val targetCluster = target.representativeClusterId
        if (targetCluster.isBlank()) return 0
        val sourceClusterIds = source.clusterIds.filter { it.isNotBlank() }.distinct()
        if (sourceClusterIds.isEmpty()) return 0

        val movingRows = faceDao.getByClusterIdsSafe(sourceClusterIds)
            .filter { it.mediaId in mediaIds }
        if (movingRows.isEmpty()) return 0

        val existingTargetMediaIds = faceDao
            .getMediaIdsByClusterIdsSafe(listOf(targetCluster))
            .toMutableSet()
        val movedRows = mutableListOf<PhotoFaceEntity>()
        val mediaIdsByOldClusterId = LinkedHashMap<String, MutableList<Long>>()
        movingRows.forEach { row ->
            mediaIdsByOldClusterId.getOrPut(row.clusterId) { mutableListOf() } += row.mediaId
            // A photo already linked to the target cluster is not linked a second time.
            if (row.mediaId !in existingTargetMediaIds) {
                movedRows += row.copy(clusterId = targetCluster)
                existingTargetMediaIds += row.mediaId
            }
        }
        // Every moving row is removed from its old cluster, including rows whose photo is already
        // in the target and so gets no copy; such a photo keeps its single existing target link.
        mediaIdsByOldClusterId.forEach { (oldClusterId, ids) ->
            faceDao.deleteByClusterIdAndMediaIdsSafe(oldClusterId, ids.distinct())
        }
        if (movedRows.isNotEmpty()) faceDao.upsertAll(movedRows)

        val affectedClusters = (mediaIdsByOldClusterId.keys + targetCluster).distinct()
        // Counts are read after the writes so each affected cluster gets its new total; a cluster
        // left with no links is set to 0.
        val countsByCluster = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        affectedClusters.forEach { cluster ->
            clusterDao.updateFaceCount(cluster, countsByCluster[cluster] ?: 0)
        }
        mutationEpoch.bump()
        namingPipeline.evictConfirmedFacesFromOtherNamedPeople(setOf(targetCluster), target.displayName)
        // Counts distinct photos, not face rows: two source faces in one photo count as 1.
        return movingRows.map { it.mediaId }.distinct().size
    }

    suspend fun setPersonCover(group: NamedGroup, mediaId: Long): Boolean {
        val rows = faceDao.getByClusterIdsSafe(group.clusterIds)
            .filter { it.mediaId == mediaId }
        if (rows.isEmpty()) return false
        // When the photo has several faces in the group, the highest qualityScore face supplies
        // the cover.
        val selected = rows.maxByOrNull { it.qualityScore } ?: rows.first()
        // An invalid bounding box is stored as null.
        val box = selected.boundingBox().takeIf { it.isValid }
        coverStore.setCover(group.displayName, PersonCoverOverride(mediaId, box))
        return true
    }
}
