package com.sysatra.feature.people

import com.sysatra.core.database.ClusterCoverFace
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import javax.inject.Singleton

@Singleton
class PeopleRepository internal constructor(
    private val namingPipeline: PersonNamingPipeline,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val clusterDao: PersonClusterDao,
    internal val faceDao: PhotoFaceDao,
) {
    suspend fun addFacesToPerson(
        group: NamedGroup,
        additions: List<AddMoreCandidate>,
    ): Int {
        // A blank representative id means there is no target, so nothing changes.
        val targetClusterId = group.representativeClusterId.ifBlank { null } ?: return 0
        if (additions.isEmpty()) return 0

        val existingMediaIds = faceDao.getMediaIdsByClusterIdsSafe(listOf(targetClusterId)).toMutableSet()
        val movedFaces = mutableListOf<PhotoFaceEntity>()
        val sourceMediaIds = mutableMapOf<String, MutableList<Long>>()
        var totalAdded = 0

        additions.forEach { candidate ->
            val sourceClusterId = candidate.sourceClusterId.ifBlank { null } ?: return@forEach
            val sourceFaces = faceDao.getByClusterIdsSafe(listOf(sourceClusterId))
            val matchingFaces = sourceFaces.filter { it.mediaId == candidate.mediaId }
            if (matchingFaces.isEmpty()) return@forEach

            sourceMediaIds.getOrPut(sourceClusterId) { mutableListOf() }.add(candidate.mediaId)
            // A media the target already holds is not copied again, yet it still counts toward the
            // result and is still removed from its source cluster.
            if (candidate.mediaId !in existingMediaIds) {
                // Only the first face of that media in the source cluster is moved; any other
                // faces of the same media are deleted with the rest.
                movedFaces.add(matchingFaces.first().copy(clusterId = targetClusterId))
                existingMediaIds.add(candidate.mediaId)
            }
            totalAdded++
        }

        if (totalAdded == 0) return 0

        sourceMediaIds.forEach { (sourceClusterId, ids) ->
            faceDao.deleteByClusterIdAndMediaIdsSafe(sourceClusterId, ids.distinct())
        }
        if (movedFaces.isNotEmpty()) {
            faceDao.upsertAll(movedFaces)
        }

        // Face counts are rebuilt from current link counts, so a source cluster left with no links
        // gets 0.
        val affectedClusterIds = (sourceMediaIds.keys + targetClusterId).distinct()
        val linkCounts = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        affectedClusterIds.forEach { clusterId ->
            clusterDao.updateFaceCount(clusterId, linkCounts[clusterId] ?: 0)
        }
        // Bumped only after deletes, upserts and count updates, so readers see the finished move.
        mutationEpoch.bump()
        // Faces now in the target are removed from other named people, except the group's own
        // name.
        namingPipeline.evictConfirmedFacesFromOtherNamedPeople(
            sourceClusterIds = setOf(targetClusterId),
            excludePersonName = group.displayName,
        )
        return totalAdded
    }

    suspend fun previewFacesForClusters(clusterIds: List<String>): List<PersonPreviewFace> {
        val normalized = clusterIds
            .filter { it.isNotBlank() }
            .distinct()
        // All-blank or empty input returns no previews without a query.
        if (normalized.isEmpty()) return emptyList()
        val faces = faceDao.getByClusterIdsSafe(normalized)
        return PeopleDiverseRepresentatives.pick(
            faces.map { face ->
                val box = face.boundingBox()
                PeopleDiverseRepresentatives.Candidate(
                    mediaId = face.mediaId,
                    qualityScore = face.qualityScore,
                    boundingBox = box.takeIf { it.isValid() },
                    embedding = FaceEmbeddingCodec.fromBytes(face.embedding),
                )
            },
        ).map { selected ->
            PersonPreviewFace(
                mediaId = selected.mediaId,
                mediaUri = mediaUri(selected.mediaId),
                boundingBox = selected.boundingBox,
            )
        }
    }

    internal suspend fun buildState(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
        covers: List<ClusterCoverFace>,
        coverOverrides: Map<String, PersonCoverOverride> = emptyMap(),
    ): PeopleClustersState {
        // An empty cluster list gives a finished, non-loading empty state.
        if (clusters.isEmpty()) return PeopleClustersState(isLoading = false)

        return buildStateWithoutMerge(clusters, linkCounts, covers, coverOverrides)
    }

}
