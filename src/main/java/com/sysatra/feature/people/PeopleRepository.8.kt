package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount
import com.sysatra.core.database.PhotoFaceDao
import javax.inject.Singleton

@Singleton
class PeopleRepository(
    private val faceDao: PhotoFaceDao,
    private val clusterMergeService: ClusterMergeService,
) {

    /**
     * Builds snapshots of the given clusters from their link counts, media links, member
     * embeddings and cover quality, then applies high-confidence automatic merges.
     */
    private suspend fun applyDuplicateAutoMerges(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
    ) {
        // If a cluster id repeats, associate keeps the last count. Clusters without a row get no
        // entry.
        val linkCountByCluster = linkCounts.associate { it.clusterId to it.linkCount }
        // Loads media links for every cluster, not only the ones passed in. Converting to a set
        // means a photo linked more than once still counts once per cluster.
        val mediaIdsByCluster = faceDao.allClusterMediaLinks()
            .groupBy(
                keySelector = { it.clusterId },
                valueTransform = { it.mediaId },
            )
            .mapValues { (_, ids) -> ids.toSet() }
        val embeddingsByCluster = memberEmbeddingsByCluster(clusters.map { it.clusterId })
        // Clusters without a cover face get no quality entry.
        val qualityByCluster = faceDao.coverFaceByCluster()
            .associate { it.clusterId to it.qualityScore }

        val snapshots = PeopleDuplicateClusterAnalyzer.snapshotsFrom(
            clusters = clusters,
            linkCountByCluster = linkCountByCluster,
            mediaIdsByCluster = mediaIdsByCluster,
            embeddingsByCluster = embeddingsByCluster,
            qualityScoreByCluster = qualityByCluster,
        )
        // Auto-merge only the high-confidence duplicates.
        PeopleDuplicateClusterAnalyzer.applyHighConfidenceAutoMerges(snapshots) { zombie, real ->
            clusterMergeService.mergeClusters(zombie, real)
        }
    }
}
