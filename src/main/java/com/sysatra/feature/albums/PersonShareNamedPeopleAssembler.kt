/*
 * Groups clusters by effective display name, skipping unnamed ones, and gives each name one entry.
 * That entry uses the highest-scoring cover among its clusters, and the list is sorted by
 * lowercase name.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.ClusterCoverFace
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PersonDisplayName

/**
 * 将已命名本地簇收敛为「每个 effective name 一个封面」，供 picker 展示。
 *
 * 同名多簇时按 [ClusterCoverFace.qualityScore] 取最佳簇。
 */
object PersonShareNamedPeopleAssembler {
    fun assemble(
        clusters: List<PersonClusterEntity>,
        coversByClusterId: Map<String, ClusterCoverFace>,
        uriByMediaId: Map<Long, String>,
    ): List<PersonShareNamedPerson> {
        return clusters
            .mapNotNull { cluster ->
                PersonDisplayName.effective(cluster.displayName)?.let { name -> name to cluster }
            }
            .groupBy({ (name, _) -> name }, { (_, cluster) -> cluster })
            .map { (displayName, members) ->
                val cover = members
                    .mapNotNull { coversByClusterId[it.clusterId] }
                    .maxByOrNull { it.qualityScore }
                // The URI is null when no cluster in the group has a cover or the cover's media ID
                // has no URI.
                val coverUri = cover?.let { uriByMediaId[it.mediaId] }
                // An invalid bounding box yields a null crop, while the URI may still be set.
                val cropRect = cover?.boundingBox()?.takeIf { it.isValid() }
                PersonShareNamedPerson(displayName, coverUri, cropRect)
            }
            .sortedBy { it.displayName.lowercase() }
    }
}
