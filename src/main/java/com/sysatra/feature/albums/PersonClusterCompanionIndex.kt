/*
 * Finds pairs of local person clusters whose decoded centroid embeddings are similar by cosine,
 * and returns for each cluster the set of clusters paired with it. The result is memoized behind a
 * key built from the cluster list; invalidate drops it. The lock guards only the cache reads and
 * writes, so two callers can compute at the same time and the last one to finish stores its
 * result.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath

/** 本地人物簇伴随索引：质心余弦相似度达到阈值的簇互为 companion，结果按簇列表缓存。 */
object PersonClusterCompanionIndex {
    private const val COMPANION_COSINE_THRESHOLD = 0.30f

    private var cached: Map<String, Set<String>>? = null
    private var cachedClusterKey: String = ""

    fun cosineCompanionsByCluster(clusters: List<PersonClusterEntity>): Map<String, Set<String>> {
        // The key lists each cluster's ID and centroid byte length in list order, so the same IDs
        // in a different order miss the cache.
        val key = clusters.joinToString("|") { c ->
            "${c.clusterId}:${c.centroidEmbedding?.size ?: 0}"
        }
        synchronized(this) {
            val hit = cached
            if (hit != null && key == cachedClusterKey) return hit
        }

        // Clusters whose centroid decodes to null are left out and never appear in the map.
        val embeddings = clusters.mapNotNull { cluster ->
            FaceEmbeddingCodec.fromBytes(cluster.centroidEmbedding)?.let { cluster.clusterId to it }
        }
        val out = mutableMapOf<String, MutableSet<String>>()
        for (i in embeddings.indices) {
            val (idA, vecA) = embeddings[i]
            // Each unordered pair is compared once and added both ways, so the map is symmetric; a
            // cluster with no pair at or above 0.30 has no entry.
            for (j in i + 1 until embeddings.size) {
                val (idB, vecB) = embeddings[j]
                val sim = FaceEmbeddingMath.cosineSimilarity(vecA, vecB)
                if (sim >= COMPANION_COSINE_THRESHOLD) {
                    out.getOrPut(idA) { mutableSetOf() }.add(idB)
                    out.getOrPut(idB) { mutableSetOf() }.add(idA)
                }
            }
        }
        synchronized(this) {
            cached = out
            cachedClusterKey = key
        }
        return out
    }

    fun invalidate() {
        synchronized(this) {
            cached = null
            cachedClusterKey = ""
        }
    }
}
