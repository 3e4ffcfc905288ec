package com.sysatra.feature.timeline

import com.sysatra.core.database.EmptyNamedPersonRetention
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.deleteByMediaIdsSafe
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.PersonClusterShareStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TimelineRepository @Inject constructor(
    private val photoFaceDao: PhotoFaceDao,
    private val personClusterDao: PersonClusterDao,
    private val shareStore: PersonClusterShareStore,
    private val tokenStore: AuthTokenStore,
) {
    suspend fun unhide(photoId: Long): Boolean =
        unhideBatch(listOf(photoId)) > 0

    private suspend fun pruneFaceMemberships(mediaIds: List<Long>) {
        // The cluster ids must be read before the face rows are deleted, because the links they
        // come from go away with the deletion.
        val touchedClusterIds = photoFaceDao.clusterMediaLinksForMediaIdsSafe(mediaIds).map { it.clusterId }.toSet()
        photoFaceDao.deleteByMediaIdsSafe(mediaIds)

        val clusters = personClusterDao.getAll()
        val sharedClusterIds = sharedClusterIds()
        // Clusters are grouped by lower-cased effective display name, so names differing only in
        // case count as siblings; clusters with no effective name are left out.
        val clustersByDisplayName = mutableMapOf<String, MutableList<String>>()
        clusters.forEach { cluster ->
            PersonDisplayName.effective(cluster.displayName)
                ?.lowercase()
                ?.let { key ->
                    clustersByDisplayName.getOrPut(key) { mutableListOf() }.add(cluster.clusterId)
                }
        }

        // Clusters left without faces are deleted unless the retention rule keeps them.
        touchedClusterIds.forEach { clusterId ->
            val remaining = photoFaceDao.countByClusterId(clusterId)
            if (remaining > 0) {
                personClusterDao.updateFaceCount(clusterId, remaining)
            } else {
                // A cluster missing from the snapshot gets a null name and so an empty sibling
                // list.
                val displayName = clusters.firstOrNull { it.clusterId == clusterId }?.displayName
                val siblingClusterIds = PersonDisplayName.effective(displayName)
                    ?.lowercase()
                    ?.let { key -> clustersByDisplayName[key] }
                    .orEmpty()
                if (EmptyNamedPersonRetention.shouldRetain(
                        displayName,
                        clusterId,
                        siblingClusterIds,
                        sharedClusterIds,
                    )
                ) {
                    // A retained cluster stays with its face count set to zero rather than its old
                    // count.
                    personClusterDao.updateFaceCount(clusterId, 0)
                } else {
                    personClusterDao.delete(clusterId)
                }
            }
        }
    }

    private suspend fun sharedClusterIds(): Set<String> {
        // Falls back to the "local" family when no family id is known.
        val familyId = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: "local"
        return shareStore.sharedClusterIds(familyId)
    }

}
