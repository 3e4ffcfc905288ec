/*
 * Decides whether a 128-length face embedding belongs to an existing cluster, and picks
 * representative faces from legacy face candidates. match compares the probe with each cluster's
 * reference vectors. A cluster is eligible only if agreeingPairIndices finds at least one pair of
 * its own references at ASSIGNMENT_PEAK or above. The best eligible cluster must then reach the
 * peak threshold, beat the runner-up by ASSIGNMENT_MARGIN, and have one of its agreeing pairs
 * backed by the probe. selectRepresentatives and the NormalizedFaceBox overlap ratio are
 * standalone helpers.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath

/**
 * Pure logic for face-cluster continuity.
 */
object FaceContinuity {
    const val LEGACY_EMBEDDING_BYTES = 2048
    const val MAX_REPRESENTATIVES = 6
    const val MIN_LEGACY_FACES = 2
    const val SENTINEL_MEDIA_ID = -1L

    data class LegacyFaceCandidate(
        val mediaId: Long,
        val quality: Float,
        val box: NormalizedFaceBox
    )

    private data class ScoredGroup(
        val clusterId: String,
        val similarities: List<Float>,
        val pairs: List<Pair<Int, Int>>
    )

    /** Top quality-ranked faces with valid boxes, at most one per media. */
    fun selectRepresentatives(
        faces: List<LegacyFaceCandidate>,
        limit: Int = MAX_REPRESENTATIVES
    ): List<LegacyFaceCandidate> {
        val seenMedia = mutableSetOf<Long>()
        return faces.asSequence()
            .filter { it.box.isValid() }
            .sortedByDescending { it.quality }
            .filter { seenMedia.add(it.mediaId) }
            .take(limit.coerceAtLeast(0))
            .toList()
    }

    fun intersectionOverUnion(a: NormalizedFaceBox, b: NormalizedFaceBox): Float {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        val iw = (right - left).coerceAtLeast(0f)
        val ih = (bottom - top).coerceAtLeast(0f)
        val inter = iw * ih
        // Widths and heights are clamped so an inverted box counts as zero area rather than
        // negative.
        val aw = (a.right - a.left).coerceAtLeast(0f)
        val ah = (a.bottom - a.top).coerceAtLeast(0f)
        val bw = (b.right - b.left).coerceAtLeast(0f)
        val bh = (b.bottom - b.top).coerceAtLeast(0f)
        val union = aw * ah + bw * bh - inter
        // Two zero-area boxes give a union near 0, so the ratio is reported as 0 instead of
        // dividing.
        if (union <= 1e-6f) return 0f
        return inter / union
    }

    /** True when any two vectors reach [ASSIGNMENT_PEAK] cosine similarity. */
    fun hasAgreeingPair(vectors: List<FloatArray>): Boolean =
        agreeingPairIndices(vectors).isNotEmpty()

    fun match(
        probe: FloatArray,
        referencesByCluster: Map<String, List<FloatArray>>,
        excludedClusterIds: Set<String> = emptySet()
    ): String? {
        if (probe.size != 128) return null

        val groups = referencesByCluster.mapNotNull { (clusterId, vectors) ->
            if (clusterId in excludedClusterIds) return@mapNotNull null
            // A cluster with fewer than two references, or with no agreeing pair, is dropped here
            // and can never be matched.
            val pairs = agreeingPairIndices(vectors)
            if (pairs.isEmpty()) return@mapNotNull null
            ScoredGroup(
                clusterId = clusterId,
                similarities = vectors.map { FaceEmbeddingMath.cosineSimilarity(probe, it) },
                pairs = pairs
            )
        }
        if (groups.isEmpty()) return null

        val byPeak = groups.sortedByDescending { it.similarities.maxOrNull() ?: -1f }
        val best = byPeak.first()
        val peak = best.similarities.maxOrNull() ?: -1f
        // With a single eligible cluster the runner-up is -1, so the margin check always passes.
        // Example: peaks 0.70 and 0.66 differ by 0.04, which is below 0.06, so the match is
        // rejected.
        val runnerUp = byPeak.getOrNull(1)?.similarities?.maxOrNull() ?: -1f

        // Peak must reach the pair-formation threshold and beat the runner-up by a margin.
        if (peak < ASSIGNMENT_PEAK) return null
        if (peak - runnerUp < ASSIGNMENT_MARGIN) return null

        // The closer member of an agreeing pair must reach ASSIGNMENT_PEAK and the farther member
        // ASSIGNMENT_FLOOR, so one similar reference alone is not enough.
        val supported = best.pairs.any { (i, j) ->
            val hi = maxOf(best.similarities[i], best.similarities[j])
            val lo = minOf(best.similarities[i], best.similarities[j])
            hi >= ASSIGNMENT_PEAK && lo >= ASSIGNMENT_FLOOR
        }
        if (!supported) return null

        return best.clusterId
    }

    private fun agreeingPairIndices(vectors: List<FloatArray>): List<Pair<Int, Int>> {
        if (vectors.size < 2) return emptyList()
        val out = mutableListOf<Pair<Int, Int>>()
        for (i in vectors.indices) {
            for (j in i + 1 until vectors.size) {
                // Each unordered pair is tested once, with i below j, so the cost grows
                // quadratically with the number of references.
                if (FaceEmbeddingMath.cosineSimilarity(vectors[i], vectors[j]) >= ASSIGNMENT_PEAK) {
                    out.add(i to j)
                }
            }
        }
        return out
    }

    const val ASSIGNMENT_PEAK = 0.44425443f
    const val ASSIGNMENT_MARGIN = 0.06f
    const val ANCHOR_IOU = 0.60f

    // Lowest similarity to the probe allowed for the weaker member of a supporting pair.
    const val ASSIGNMENT_FLOOR = 0.2742544f
}
