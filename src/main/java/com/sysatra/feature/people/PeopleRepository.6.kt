package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.feature.people.PersonPhotoRecall.FaceInput
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val clusterDao: PersonClusterDao,
    private val faceDao: PhotoFaceDao,
) {

    suspend fun setOverride(clusterId: String, displayName: String?) {
        // Writes a whole row, so any existing cover hint and hidden flag are reset; a blank name
        // is stored as null.
        clusterDao.upsert(
            PersonClusterEntity(
                clusterId = clusterId,
                displayName = displayName?.takeIf { it.isNotBlank() },
                coverHintMediaId = null,
                hiddenFromPeopleGallery = false,
            ),
        )
    }

    suspend fun setHiddenFromPeopleGallery(clusterId: String, hidden: Boolean) {
        // Reads the current row so the name and cover hint survive the upsert; with no row, both
        // are stored as null.
        val current = clusterDao.getByClusterId(clusterId)
        clusterDao.upsert(
            PersonClusterEntity(
                clusterId = clusterId,
                displayName = current?.displayName,
                coverHintMediaId = current?.coverHintMediaId,
                hiddenFromPeopleGallery = hidden,
            ),
        )
    }

    /** Key for a named group: "g:" plus its seed, or else its cluster ids sorted and joined with "|". */
    private fun groupKey(seed: String, clusterIds: Set<String>): String =
        if (seed.isNotEmpty()) "g:$seed" else clusterIds.sorted().joinToString("|")

    fun namedGroupKeyFor(namedSeeds: Set<String?>): (NamedGroup) -> String =
        { g: NamedGroup -> groupKey(g.seed, g.clusterIds) }

    suspend fun recallAddMore(group: NamedGroup): List<AddMoreCandidate> {
        // Blank and repeated ids are dropped; if none remain, there are no candidates.
        val groupClusterIds = group.clusterIds.filter { it.isNotBlank() }.distinct()
        if (groupClusterIds.isEmpty()) return emptyList()

        // Query 1: all faces of the named group -> embeddings + bbox/quality.
        val groupFacesWithCaptures = faceDao.getByClusterIdsSafe(groupClusterIds)

        // Faces whose embedding does not decode are skipped rather than failing the recall.
        val groupFaces = groupFacesWithCaptures.mapNotNull { photoFaceEntity ->
            val embedding = FaceEmbeddingCodec.fromBytes(photoFaceEntity.embedding)
                ?: return@mapNotNull null
            FaceInput(
                photoFaceEntity.mediaId,
                photoFaceEntity.clusterId,
                embedding,
                photoFaceEntity.bboxLeft,
                photoFaceEntity.bboxTop,
                photoFaceEntity.qualityScore,
            )
        }

        var anchors = PersonPhotoRecall.representatives(groupFaces)
        if (anchors.isEmpty()) {
            // No qualifying member faces: fall back to the centroids of the group's visible clusters.
            val centroidAnchors = clusterDao.getVisible()
                .filter { it.clusterId in groupClusterIds }
                .mapNotNull { FaceEmbeddingCodec.fromBytes(it.centroidEmbedding) }
            // Without any decodable centroid there is nothing to compare against.
            if (centroidAnchors.isEmpty()) return emptyList()
            anchors = centroidAnchors
        }

        // Query 2: only unnamed cluster faces.
        val unnamedClusterIds = clusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName) == null }
            .map { personClusterEntity -> personClusterEntity.clusterId }
        // Only faces in visible clusters with no effective name can become candidates.
        if (unnamedClusterIds.isEmpty()) return emptyList()

        val unnamedFacesWithCaptures = faceDao.getByClusterIdsSafe(unnamedClusterIds)

        val unnamedFaces = unnamedFacesWithCaptures.mapNotNull { photoFaceEntity ->
            val faceEmbedding = FaceEmbeddingCodec.fromBytes(photoFaceEntity.embedding)
                ?: return@mapNotNull null
            FaceInput(
                photoFaceEntity.mediaId,
                photoFaceEntity.clusterId,
                faceEmbedding,
                photoFaceEntity.bboxLeft,
                photoFaceEntity.bboxTop,
                photoFaceEntity.qualityScore,
            )
        }

        // Face rows keyed "mediaId|clusterId", used for bounding boxes.
        val unnamedFaceRows = unnamedFacesWithCaptures.associateBy {
            // associateBy keeps the last row for a repeated key, so two rows for media "m1" in
            // cluster "c2" both map to "m1|c2" and only the later one is kept.
            photoFaceEntity -> "${photoFaceEntity.mediaId}|${photoFaceEntity.clusterId}"
        }

        val recalledCandidates = PersonPhotoRecall.recall(anchors, unnamedFaces)
        return recalledCandidates.map { faceScore ->
            val faceRow = unnamedFaceRows["${faceScore.mediaId}|${faceScore.clusterId}"]
            // The box is null when no face row matches or the stored box is not valid; candidates
            // keep the order recall returns.
            AddMoreCandidate(
                faceScore.mediaId,
                faceScore.clusterId,
                mediaUri(faceScore.mediaId),
                faceRow?.boundingBox()?.takeIf { it.isValid() },
                faceScore.score,
                faceScore.highConfidence,
            )
        }
    }

}
