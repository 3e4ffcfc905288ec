/*
 * Suggests other unnamed person clusters whose centroid face embedding resembles a source
 * cluster's centroid. It loads the source centroid, batch-loads the candidate cluster rows, and
 * loads every cluster-to-media link once. It then scores each candidate, filters by similarity and
 * photo count, and ranks the survivors. Thresholds are set per call, and nothing is kept between
 * calls.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleFindMoreService @Inject constructor(
    database: SysaTraDatabase,
) {
    private val clusterDao = database.personClusterDao()
    private val faceDao = database.photoFaceDao()

    suspend fun suggestionsFor(
        sourceClusterId: String,
        unnamed: List<PersonClusterItem>,
        autoSelectThreshold: Float = 0.65f,
        suggestThreshold: Float = 0.55f,
    ): List<FindMoreSuggestion> {
        // If the source cluster is missing or its centroid can't be decoded, the result is an
        // empty list, not an error.
        val sourceEntity = clusterDao.getById(sourceClusterId) ?: return emptyList()
        val sourceEmbedding = FaceEmbeddingCodec.fromBytes(sourceEntity.centroidEmbedding) ?: return emptyList()

        // The source may appear in the unnamed list, so it is removed to keep it from suggesting
        // itself.
        val candidates = unnamed.filter { it.clusterId != sourceClusterId }
        if (candidates.isEmpty()) return emptyList()

        val clustersById = clusterDao.getByIdsSafe(candidates.map { it.clusterId }).associateBy { it.clusterId }
        // Links are grouped into per-cluster media ID sets, so photoCountFor can union the sets
        // across merged clusters without further queries.
        val mediaByCluster = faceDao.allClusterMediaLinks()
            .groupBy { it.clusterId }
            .mapValues { (_, links) -> links.map { it.mediaId }.toSet() }

        // Candidates with no loaded row or an undecodable centroid are skipped; the rest are
        // sorted by similarity and cut to the top eight.
        return candidates.asSequence()
            .mapNotNull { candidate ->
                val entity = clustersById[candidate.clusterId] ?: return@mapNotNull null
                val emb = FaceEmbeddingCodec.fromBytes(entity.centroidEmbedding) ?: return@mapNotNull null
                val similarity = FaceEmbeddingMath.cosineSimilarity(sourceEmbedding, emb)
                // With the default thresholds, a similarity of 0.60 is kept but not preselected,
                // while 0.70 is also selected by default because it is at least 0.65.
                if (similarity < suggestThreshold) return@mapNotNull null

                val photoCount = photoCountFor(candidate, mediaByCluster)
                if (photoCount < 1) return@mapNotNull null

                FindMoreSuggestion(
                    clusterId = candidate.clusterId,
                    photoCount = photoCount,
                    representativeUri = candidate.representativeUri,
                    similarity = similarity,
                    defaultSelected = similarity >= autoSelectThreshold,
                )
            }
            .sortedByDescending { it.similarity }
            .take(8)
            .toList()
    }
}
