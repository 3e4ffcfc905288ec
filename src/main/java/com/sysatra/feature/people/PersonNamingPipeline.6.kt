package com.sysatra.feature.people

import com.sysatra.core.database.EmptyNamedPersonRetention
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.PersonClusterShareStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val naming: PersonClusterNaming,
    private val tokenStore: AuthTokenStore,
    internal val shareStore: PersonClusterShareStore,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val personClusterDao: PersonClusterDao,
    private val photoFaceDao: PhotoFaceDao,
) {

    // Evicts confirmed faces from other named people, then prunes the person clusters that lost all links.
    suspend fun evictConfirmedFacesFromOtherNamedPeople(
        keepClusterIds: Set<String>,
        keepDisplayName: String?,
    ) {
        // Without an effective display name for the kept person there is nothing to enforce, so
        // nothing is evicted.
        val keepName = PersonDisplayName.effective(keepDisplayName) ?: return
        // Ids are trimmed and blank ones dropped; if none remain, the method does nothing.
        val keepIds = keepClusterIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (keepIds.isEmpty()) return

        val keepFaces = photoFaceDao.getByClusterIdsSafe(keepIds.toList())
        if (keepFaces.isEmpty()) return

        val clusters = personClusterDao.getAll()
        val namesByCluster = clusters.mapNotNull { c ->
            PersonDisplayName.effective(c.displayName)?.let { c.clusterId to it }
        }.toMap()
        if (namesByCluster.isEmpty()) return

        val otherNamedIds = namesByCluster.keys.toList()
        val namedFaces = photoFaceDao.getByClusterIdsSafe(otherNamedIds)

        val evictions = ConfirmedFaceExclusiveOwnership.evictions(
            keepFaces.map {
                ConfirmedFaceExclusiveOwnership.FaceKey(
                    it.mediaId, it.bboxLeft, it.bboxTop, it.bboxRight, it.bboxBottom,
                )
            },
            namedFaces.map {
                ConfirmedFaceExclusiveOwnership.NamedFace(
                    it.clusterId,
                    namesByCluster[it.clusterId] ?: "",
                    it.mediaId,
                    it.bboxLeft,
                    it.bboxTop,
                    it.bboxRight,
                    it.bboxBottom,
                )
            },
            keepIds,
            keepName,
        )
        if (evictions.isEmpty()) return

        val removedClusterIds = LinkedHashSet<String>()
        for ((clusterId, rows) in evictions.groupBy { it.clusterId }) {
            photoFaceDao.deleteByClusterIdAndMediaIdsSafe(
                clusterId,
                rows.map { it.mediaId }.distinct(),
            )
            removedClusterIds += clusterId
        }

        // Counts are read after the deletions, so a cluster missing from the result has no links
        // left and is treated as zero.
        val linkCounts = photoFaceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        val zeroLinkClusterIds = mutableListOf<String>()
        for (id in removedClusterIds) {
            val remaining = linkCounts[id] ?: 0
            personClusterDao.updateFaceCount(id, remaining)
            if (remaining == 0) zeroLinkClusterIds += id
        }
        // Face counts already changed, so the epoch is bumped even when no cluster needs pruning.
        if (zeroLinkClusterIds.isEmpty()) {
            mutationEpoch.bump()
            return
        }

        // Without a family, or with a blank family id, shares are looked up under the "local"
        // scope.
        val scope = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: "local"
        val sharedClusterIds = shareStore.sharedClusterIds(scope)
        val allClustersAfterEvict = personClusterDao.getAll()
        // Names are grouped lowercased, so clusters whose names differ only in case count as the
        // same person for retention.
        val sameNameIdsByLower = allClustersAfterEvict
            .mapNotNull { c ->
                PersonDisplayName.effective(c.displayName)?.let { name ->
                    name.lowercase() to c.clusterId
                }
            }
            .groupBy({ it.first }, { it.second })

        for (clusterId in zeroLinkClusterIds) {
            val displayNameForCluster = allClustersAfterEvict.find { it.clusterId == clusterId }?.displayName
            val lower = PersonDisplayName.effective(displayNameForCluster)?.lowercase()
            val sameNameClusterIds = lower?.let { sameNameIdsByLower[it] }.orEmpty()
            if (EmptyNamedPersonRetention.shouldRetain(
                    displayNameForCluster,
                    clusterId,
                    sameNameClusterIds,
                    sharedClusterIds,
                )
            ) {
                // A retained cluster stays in place with a face count of zero.
                personClusterDao.updateFaceCount(clusterId, 0)
            } else {
                // The naming binding is removed before the cluster row itself is deleted.
                naming.unbind(clusterId)
                personClusterDao.delete(clusterId)
            }
        }
        mutationEpoch.bump()
    }

}
