/*
 * Groups photo refs so each group keeps one representative, using cosine similarity of their
 * vectors and shared burst keys. group chooses a path: with no vectors, only burst siblings fold
 * together; otherwise bestHost folds each ref, in input order, into the best-matching earlier kept
 * ref or starts a new group. Both paths fill a kept list and a kept-to-folded map.
 * materializeGreedyGroups turns these into groups in first-appearance order, each led by its
 * highest aesthetic score.
 */
package com.sysatra.feature.socialpublish.service.refine

import com.sysatra.feature.socialpublish.domain.SubjectClass
import com.sysatra.feature.socialpublish.domain.ToneClass

/**
 * Greedy cosine-similarity grouping → each group contributes ONE representative (highest aesthetic).
 */
object SimilarPhotoGrouper {

    internal object Spec {
        // Minimum cosine similarity for a ref to be folded into a kept ref's group.
        const val DEFAULT_SIMILARITY_THRESHOLD: Float = 0.88f
    }

    /**
     * keptRef is the member with the highest aesthetic score, which may be a later ref than the
     * one that opened the group; allRefs lists it first.
     */
    data class Group(val keptRef: String, val foldedRefs: List<String>) {
        val allRefs: List<String> get() = listOf(keptRef) + foldedRefs
    }

    data class Metadata(
        val subjectAffinity: SubjectClass,
        val aspectRatio: Double,
        val tone: ToneClass,
    )

    /**
     * Group [orderedRefs] by greedy cosine similarity.
     */
    fun group(
        orderedRefs: List<String>,
        vectors: Map<String, FloatArray>,
        aestheticScores: Map<String, Double>,
        metadata: Map<String, Metadata> = emptyMap(),
        burstGroupKeys: Map<String, String> = emptyMap(),
        threshold: Float = Spec.DEFAULT_SIMILARITY_THRESHOLD,
    ): List<Group> {
        if (orderedRefs.isEmpty()) return emptyList()
        /**
         * One ref with a vector is enough to take the vector path, and refs without vectors can
         * still fold there by burst key.
         */
        val hasVectors = orderedRefs.any { vectors[it] != null }
        if (!hasVectors) {
            // Metadata-only path: a burst bucket is one scene → one kept, others folded.
            return groupByBurstOnly(orderedRefs, aestheticScores, burstGroupKeys)
        }
        return groupByVectorsGreedy(orderedRefs, vectors, aestheticScores, burstGroupKeys, threshold)
    }

    private fun groupByVectorsGreedy(
        orderedRefs: List<String>,
        vectors: Map<String, FloatArray>,
        aestheticScores: Map<String, Double>,
        burstGroupKeys: Map<String, String>,
        threshold: Float,
    ): List<Group> {
        val kept = mutableListOf<String>()
        val foldedByKept = mutableMapOf<String, MutableList<String>>()
        // Each ref is compared only against kept refs, never folded ones. A ref that is close to a
        // folded member but below threshold for every kept ref starts a new group.
        orderedRefs.forEach { ref ->
            val host = bestHost(ref, kept, vectors, burstGroupKeys, threshold)
            if (host != null) {
                foldedByKept.getOrPut(host) { mutableListOf() }.add(ref)
            } else {
                kept.add(ref)
                foldedByKept[ref] = mutableListOf()
            }
        }
        return materializeGreedyGroups(kept, foldedByKept, aestheticScores)
    }

    private fun groupByBurstOnly(
        orderedRefs: List<String>,
        aestheticScores: Map<String, Double>,
        burstGroupKeys: Map<String, String>,
    ): List<Group> {
        val kept = mutableListOf<String>()
        val foldedByKept = mutableMapOf<String, MutableList<String>>()
        orderedRefs.forEach { ref ->
            val host = kept.firstOrNull { sameBurst(ref, it, burstGroupKeys) }
            if (host != null) {
                foldedByKept.getOrPut(host) { mutableListOf() }.add(ref)
            } else {
                kept.add(ref)
                foldedByKept[ref] = mutableListOf()
            }
        }
        return materializeGreedyGroups(kept, foldedByKept, aestheticScores)
    }

    /** Prefer burst-key match; otherwise search all kept refs for max-cosine >= threshold. */
    private fun bestHost(
        ref: String,
        kept: List<String>,
        vectors: Map<String, FloatArray>,
        burstGroupKeys: Map<String, String>,
        threshold: Float,
    ): String? {
        // A burst match returns at once, so it beats any cosine match, even a higher one found
        // earlier. Otherwise the highest similarity at or above threshold wins, and a tie keeps
        // the earlier kept ref. Example with threshold 0.88: similarities 0.90 then 0.95 pick the
        // second; a lone 0.87 picks none.
        var best: Pair<String, Float>? = null
        for (k in kept) {
            if (sameBurst(ref, k, burstGroupKeys)) return k
            // A missing vector skips only this pair's similarity test; burst checks on later kept
            // refs still run.
            val v0 = vectors[ref] ?: continue
            val vk = vectors[k] ?: continue
            val sim = ClipEmbeddingSimilarity.cosineSimilarity(v0, vk)
            if (!(sim < threshold) && (best == null || sim > best.second)) { best = k to sim }
        }
        return best?.first
    }

    private fun sameBurst(a: String, b: String, burstGroupKeys: Map<String, String>): Boolean {
        val ka = burstGroupKeys[a] ?: return false
        val kb = burstGroupKeys[b] ?: return false
        // Both keys must exist, be equal and carry the "burst:" prefix; other shared keys never
        // group refs.
        return ka == kb && ka.startsWith("burst:")
    }

    private fun materializeGreedyGroups(
        keptOrder: List<String>,
        foldedByKept: Map<String, List<String>>,
        aestheticScores: Map<String, Double>,
    ): List<Group> = keptOrder.map { k ->
        val folded = foldedByKept[k].orEmpty()
        // Missing scores count as 0.0. The sort is stable, so on a tie the ref that opened the
        // group stays keptRef.
        val all = (listOf(k) + folded).sortedByDescending { aestheticScores[it] ?: 0.0 }
        val best = all.first()
        Group(keptRef = best, foldedRefs = all.drop(1))
    }
}
