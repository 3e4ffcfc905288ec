/*
 * Merges one person cluster into another: face links move to the target, leftover source face rows
 * and the source cluster are deleted, and the target's count and centroid are rewritten. The
 * centroid is updated as a running mean through mergeCentroids and mergeCentroid, and the mutation
 * epoch is bumped only on change.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 人物合并：将源簇人脸合入目标簇，删除源簇，刷新质心。
 */
@Singleton
class ClusterMergeService @Inject constructor(
    private val database: SysaTraDatabase,
    private val mutationEpoch: PersonClusterMutationEpoch,
) {
    private val clusterDao = database.personClusterDao()
    private val faceDao = database.photoFaceDao()

    suspend fun mergeClusters(sourceId: String, targetId: String): Boolean {
        // Same id or a missing cluster returns false before any write.
        if (sourceId == targetId) return false
        val source = clusterDao.getById(sourceId) ?: return false
        val target = clusterDao.getById(targetId) ?: return false

        // Links move before counting, so the target count read next already includes them.
        val movedLinks = faceDao.reassignClusterLinks(sourceId, targetId)
        faceDao.deleteByClusterId(sourceId)

        val linkCounts = faceDao.countLinksByCluster()
            .associate { it.clusterId to it.linkCount }
        val newFaceCount = linkCounts[targetId] ?: 0

        val mergedCentroid = mergeCentroids(
            source = source,
            target = target,
            targetCountBefore = newFaceCount - movedLinks,
            incomingCount = movedLinks,
        )
        // If the target centroid cannot be decoded, its stored bytes are kept.
        val centroidBytes = mergedCentroid?.let(FaceEmbeddingCodec::toBytes)
            ?: target.centroidEmbedding

        clusterDao.upsert(
            target.copy(
                faceCount = newFaceCount,
                centroidEmbedding = centroidBytes,
            ),
        )
        clusterDao.delete(sourceId)

        val changed = (movedLinks > 0 || source.faceCount > 0)
        if (changed) mutationEpoch.bump()
        return changed
    }

    private fun mergeCentroids(
        source: PersonClusterEntity,
        target: PersonClusterEntity,
        targetCountBefore: Int,
        incomingCount: Int,
    ): FloatArray? {
        var centroid = FaceEmbeddingCodec.fromBytes(target.centroidEmbedding) ?: return null
        val incoming = FaceEmbeddingCodec.fromBytes(source.centroidEmbedding) ?: return centroid
        if (incomingCount <= 0) return centroid
        // Adds the source centroid once per moved link; with 6 before and 2 moved, the weights are
        // 6 then 7.
        repeat(incomingCount.coerceAtLeast(1)) {
            centroid = mergeCentroid(centroid, incoming, targetCountBefore + it)
        }
        return centroid
    }

    private fun mergeCentroid(
        existing: FloatArray,
        incoming: FloatArray,
        existingCount: Int,
    ): FloatArray {
        // Mismatched sizes make the incoming vector replace the existing one.
        if (existing.size != incoming.size) return incoming.copyOf()
        // Weight is at least 1, e.g. n=3 gives (3·existing + incoming)/4, then L2-normalized.
        val n = existingCount.coerceAtLeast(1).toFloat()
        val merged = FloatArray(existing.size) { i ->
            (existing[i] * n + incoming[i]) / (n + 1f)
        }
        return FaceEmbeddingMath.l2Normalize(merged)
    }
}
