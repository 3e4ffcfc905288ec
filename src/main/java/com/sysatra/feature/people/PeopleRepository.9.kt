package com.sysatra.feature.people

import com.sysatra.core.database.ClusterCoverFace
import com.sysatra.core.database.FaceClusterTier
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.getCatalogGroupProjectionByMediaIdsSafe
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val namingPipeline: PersonNamingPipeline,
    private val faceDao: PhotoFaceDao,
    private val assetDao: LocalAssetDao,
) {
    /**
     * Builds the people-cluster state without merging clusters: gathers links, covers and catalog
     * data, pools display items, resolves cover candidates, names groups and sorts the resulting buckets.
     */
    private suspend fun buildStateWithoutMerge(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
        covers: List<ClusterCoverFace>,
        coverOverrides: Map<String, PersonCoverOverride> = emptyMap(),
    ): PeopleClustersState {
        val linkCountMap = linkCounts.associate { it.clusterId to it.linkCount }
        val mediaByCluster = faceDao.allClusterMediaLinks().groupBy { it.clusterId }
            .mapValues { (_, links) -> links.map { it.mediaId }.toSet() }
        // A media linked to several clusters is looked up only once.
        val allMediaIds = mediaByCluster.values.flatten().distinct()
        val catalogByMedia = assetDao.getCatalogGroupProjectionByMediaIdsSafe(allMediaIds)
            .associateBy { it.mediaId }
        val coverByCluster = covers.associateBy { it.clusterId }
        val qualityByCluster = covers.associate { it.clusterId to it.qualityScore }
        val duplicateSnapshots = PeopleDuplicateClusterAnalyzer.snapshotsFrom(
            clusters = clusters,
            linkCountMap = linkCountMap,
            mediaByCluster = mediaByCluster,
        )
        val displayItems = PeopleDuplicateClusterAnalyzer.poolDisplayItems(duplicateSnapshots, catalogByMedia)
        val clusterById = clusters.associateBy { it.clusterId }
        // Only media with a catalog projection may become a cover or a preview.
        val availableMediaIds = catalogByMedia.keys
        val personItems = displayItems.map { item ->
            val primaryEntity = clusterById[item.primaryClusterId]
            val clusterCoverCandidates = item.clusterIds.mapNotNull { clusterId ->
                val face = coverByCluster[clusterId] ?: return@mapNotNull null
                PersonCoverCandidate(
                    mediaId = face.mediaId,
                    boundingBox = face.boundingBox().takeIf { it.isValid() },
                    qualityScore = face.qualityScore,
                )
            }
            // Plain media come after the face-cover candidates and skip any media already offered
            // with a face box, so a face-framed cover always wins over the same photo shown
            // unframed.
            val standardCover = item.clusterIds.flatMap { clusterId ->
                mediaByCluster[clusterId].orEmpty()
            }.distinct().filter { mediaId ->
                clusterCoverCandidates.none { it.mediaId == mediaId }
            }.map { mediaId ->
                PersonCoverCandidate(mediaId = mediaId, boundingBox = null)
            }
            // The first candidate whose media has a catalog row becomes the cover; with none
            // available, the cover URI and box stay null.
            val coverCandidate = PersonCoverResolver.firstAvailable(
                (clusterCoverCandidates + standardCover),
                availableMediaIds,
            )
            val coverUri = coverCandidate?.let { mediaUri(it.mediaId) }
            val coverBoundingBox = coverCandidate?.boundingBox
            // Sorting by media ID keeps previews stable across rebuilds; at most 8 are shown even
            // for a pool of several clusters.
            val poolMedia = item.clusterIds.flatMap { mediaByCluster[it].orEmpty() }
                .distinct()
                .filter { it in availableMediaIds }
                .sorted()
                .take(8)
            PersonClusterItem(
                clusterId = item.primaryClusterId,
                displayName = primaryEntity?.displayName,
                photoCount = item.photoCount,
                faceCount = primaryEntity?.faceCount ?: item.photoCount,
                coverUri = coverUri,
                coverBoundingBox = coverBoundingBox,
                mergedClusterIds = item.clusterIds.filter { it != item.primaryClusterId },
                previewUris = poolMedia.map(::mediaUri),
                isConfirmed = item.clusterIds.any { clusterId ->
                    clusterById[clusterId]?.let {
                        // One confident-tier or user-confirmed cluster is enough to mark the whole
                        // pooled item confirmed.
                        FaceClusterTier.normalize(it.tier) == "confident" || it.userConfirmed
                    } == true
                },
            )
        }
        val sharedClusterIds = namingPipeline.sharedClusterIds()
        val groups = buildNamedGroups(personItems.filter { it.isNamed })
            .map { it.copy(hasSharedCluster = it.clusterIds.any { id -> id in sharedClusterIds }) }
            .let { applyCoverOverrides(it, mediaByCluster, coverOverrides, availableMediaIds) }
        // Named items already inside a group are left out of the named-people list so no person
        // appears twice.
        val namedInGroups = groups.flatMap { it.clusterIds }.toSet()
        val partitioned = PeopleClusterPartition.partitionUnnamed(personItems, qualityByCluster)
        return PeopleClustersState(
            groups = groups.sortedByDescending { it.clusterIds.size },
            namedPeople = personItems.filter { it.isNamed && it.clusterId !in namedInGroups }
                .sortedByDescending { it.photoCount },
            unnamedCandidates = partitioned.unnamed.sortedByDescending { it.photoCount },
            pendingNaming = partitioned.pendingNaming.sortedByDescending { it.photoCount },
            reviewGroups = partitioned.reviewGroups.sortedByDescending { it.photoCount },
            weakGroups = partitioned.singleFaces.sortedByDescending { it.photoCount },
            lowQualityGroups = partitioned.lowQuality.sortedByDescending { it.photoCount },
            isLoading = false,
        )
    }

}
