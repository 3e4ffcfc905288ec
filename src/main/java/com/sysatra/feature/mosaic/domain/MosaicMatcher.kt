/*
 * Picks the photo for one mosaic region in two stages: colorTopK narrows the candidates to the k
 * closest in color to the target using a bounded heap, then semanticBest chooses among those the
 * lowest weighted blend of color distance and embedding distance to the region keyword. Both
 * stages get color distances from distanceOf, where a distanceCache entry for the identifier wins
 * over computing one from the color feature. Both also break ties the same way: fewer uses in
 * usageCounts first, then localIdentifier ascending. This makes results repeatable and favors
 * less-used photos.
 */
package com.sysatra.feature.mosaic.domain

import com.sysatra.ml.mobileclip.ClipEmbeddingMath

/**
 * 颜色 prefilter + 语义 rerank。
 *
 * score = α * colorDist + (1 - α) * semanticDist（无语义距离时按 1 计）
 */
object MosaicMatcher {
    /**
     * k-NN color filter：从 [candidates] 中按颜色距离升序选出前 [k] 名（同距离时 usageCount 低者优先，再按 localIdentifier）。
     *
     * 候选数超过 [k] 时用定大小最大堆（堆顶为最差者）维护前 k 名。
     */
    fun colorTopK(
        candidates: List<MosaicCandidate>,
        targetColor: MosaicColorFeature,
        k: Int = 16,
        usageCounts: Map<String, Int> = emptyMap(),
        distanceCache: Map<String, Float>? = null,
    ): List<MosaicCandidate> {
        if (k <= 0) return emptyList()
        // With no more candidates than k, nothing needs discarding, so a full sort is enough and
        // the heap is skipped.
        if (candidates.size <= k) {
            return candidates.sortedWith { lhs, rhs ->
                compareBetter(lhs, rhs, targetColor, usageCounts, distanceCache)
            }
        }
        // Max-heap of at most k entries ordered by compareBetter: heap[0] holds the worst kept
        // candidate, so each later candidate needs one comparison against it.
        val heap = ArrayList<MosaicCandidate>(k)
        for (candidate in candidates) {
            // Filling phase: the first k candidates enter unconditionally, each sifted up so the
            // worst stays at the root.
            if (heap.size < k) {
                heap.add(candidate)
                siftUp(heap, heap.lastIndex, targetColor, usageCounts, distanceCache)
                continue
            }
            val worst = heap[0]
            // Only a strictly better candidate evicts the root; e.g. with k = 2 holding distances
            // 0.1 and 0.5, a candidate at 0.3 replaces 0.5, and after sifting down the root is
            // 0.3.
            if (isBetter(candidate, worst, targetColor, usageCounts, distanceCache)) {
                heap[0] = candidate
                siftDown(heap, 0, targetColor, usageCounts, distanceCache)
            }
        }
        // The heap is only partially ordered, so a final sort returns the k winners best first.
        return heap.sortedWith { lhs, rhs ->
            compareBetter(lhs, rhs, targetColor, usageCounts, distanceCache)
        }
    }

    /** α·colorDist + (1-α)·semanticDist。 */
    fun weightedScore(
        colorDistance: Float,
        semanticDistance: Float?,
        alpha: Float,
    ): Float {
        // A missing semantic distance counts as 1, the middle of semanticDistance's 0 to 2 range;
        // e.g. alpha 0.7, color 0.2, no embedding: 0.7 * 0.2 + 0.3 * 1 = 0.44.
        val semantic = semanticDistance ?: 1f
        return alpha * colorDistance + (1f - alpha) * semantic
    }

    /**
     * color top-K 内选加权得分最小者；平局按 usageCount、localIdentifier。
     */
    fun semanticBest(
        topK: List<MosaicCandidate>,
        targetColor: MosaicColorFeature,
        regionKeywordEmbedding: FloatArray?,
        alpha: Float,
        usageCounts: Map<String, Int> = emptyMap(),
        distanceCache: Map<String, Float>? = null,
    ): MosaicCandidate? {
        if (topK.isEmpty()) return null
        // Scores are recomputed inside the comparator for each comparison; a candidate with no
        // color feature and no cache entry gets Float.MAX_VALUE as color distance, which dominates
        // its score unless alpha is 0.
        return topK.minWithOrNull { lhs, rhs ->
            val lhsColor = distanceOf(lhs, targetColor, distanceCache)
            val rhsColor = distanceOf(rhs, targetColor, distanceCache)
            val lhsScore = weightedScore(
                colorDistance = lhsColor,
                semanticDistance = semanticDistance(lhs.semanticEmbedding, regionKeywordEmbedding),
                alpha = alpha,
            )
            val rhsScore = weightedScore(
                colorDistance = rhsColor,
                semanticDistance = semanticDistance(rhs.semanticEmbedding, regionKeywordEmbedding),
                alpha = alpha,
            )
            when {
                // Equal scores fall back to the same usage and identifier tie-breaks as
                // compareBetter, so both stages prefer the same candidate on a tie.
                lhsScore != rhsScore -> lhsScore.compareTo(rhsScore)
                else -> {
                    val lhsUsage = usageCounts[lhs.localIdentifier] ?: 0
                    val rhsUsage = usageCounts[rhs.localIdentifier] ?: 0
                    when {
                        lhsUsage != rhsUsage -> lhsUsage.compareTo(rhsUsage)
                        else -> lhs.localIdentifier.compareTo(rhs.localIdentifier)
                    }
                }
            }
        }
    }

    fun semanticDistance(
        photoEmbedding: FloatArray?,
        regionKeywordEmbedding: FloatArray?,
    ): Float? {
        // Null tells weightedScore to use its fallback of 1; embeddings of different dimensions
        // are treated like a missing one rather than compared.
        if (photoEmbedding == null || regionKeywordEmbedding == null) return null
        if (photoEmbedding.size != regionKeywordEmbedding.size) return null
        // The cosine distance is turned into a similarity, clamped to [-1, 1], and turned back
        // into a distance, so the result stays within [0, 2]; e.g. a distance of 2.3 gives
        // similarity -1.3, which clamps to -1 and returns 2.
        return 1f - (1f - ClipEmbeddingMath.cosineDistance(photoEmbedding, regionKeywordEmbedding))
            .coerceIn(-1f, 1f)
    }

    private fun distanceOf(
        candidate: MosaicCandidate,
        targetColor: MosaicColorFeature,
        distanceCache: Map<String, Float>?,
    ): Float {
        // Cache entries are keyed only by localIdentifier and are returned without regard to
        // targetColor.
        distanceCache?.get(candidate.localIdentifier)?.let { return it }
        // No color feature and no cache entry gives Float.MAX_VALUE, ranking the candidate after
        // every candidate with a finite distance.
        val feature = candidate.colorFeature ?: return Float.MAX_VALUE
        return MosaicColorFeature.colorDistance(feature, targetColor)
    }

    private fun isBetter(
        lhs: MosaicCandidate,
        rhs: MosaicCandidate,
        targetColor: MosaicColorFeature,
        usageCounts: Map<String, Int>,
        distanceCache: Map<String, Float>?,
    ): Boolean = compareBetter(lhs, rhs, targetColor, usageCounts, distanceCache) < 0

    /** 负值表示 lhs 更优；平局：低 usageCount → localIdentifier 升序。 */
    private fun compareBetter(
        lhs: MosaicCandidate,
        rhs: MosaicCandidate,
        targetColor: MosaicColorFeature,
        usageCounts: Map<String, Int>,
        distanceCache: Map<String, Float>?,
    ): Int {
        val lhsDistance = distanceOf(lhs, targetColor, distanceCache)
        val rhsDistance = distanceOf(rhs, targetColor, distanceCache)
        // Equal distances fall through to the usage count and then to the identifier, which gives
        // a total order for distinct identifiers.
        if (lhsDistance != rhsDistance) return lhsDistance.compareTo(rhsDistance)
        val lhsUsage = usageCounts[lhs.localIdentifier] ?: 0
        val rhsUsage = usageCounts[rhs.localIdentifier] ?: 0
        if (lhsUsage != rhsUsage) return lhsUsage.compareTo(rhsUsage)
        return lhs.localIdentifier.compareTo(rhs.localIdentifier)
    }

    /**
     * Inverse of isBetter, used by the heap helpers so that worse entries rise toward the root.
     */
    private fun isWorse(
        lhs: MosaicCandidate,
        rhs: MosaicCandidate,
        targetColor: MosaicColorFeature,
        usageCounts: Map<String, Int>,
        distanceCache: Map<String, Float>?,
    ): Boolean = isBetter(rhs, lhs, targetColor, usageCounts, distanceCache)

    private fun siftUp(
        heap: MutableList<MosaicCandidate>,
        startIndex: Int,
        targetColor: MosaicColorFeature,
        usageCounts: Map<String, Int>,
        distanceCache: Map<String, Float>?,
    ) {
        var index = startIndex
        while (index > 0) {
            // Parent of index i is (i - 1) / 2, e.g. index 4 has parent 1 and index 1 has parent
            // 0; the new entry climbs while it is worse than its parent.
            val parent = (index - 1) / 2
            if (isWorse(heap[index], heap[parent], targetColor, usageCounts, distanceCache)) {
                val tmp = heap[parent]
                heap[parent] = heap[index]
                heap[index] = tmp
                index = parent
            } else {
                break
            }
        }
    }

    private fun siftDown(
        heap: MutableList<MosaicCandidate>,
        startIndex: Int,
        targetColor: MosaicColorFeature,
        usageCounts: Map<String, Int>,
        distanceCache: Map<String, Float>?,
    ) {
        var index = startIndex
        while (true) {
            val left = 2 * index + 1
            val right = 2 * index + 2
            // Swaps with the worse child until neither child is worse, restoring the worst-at-root
            // order after heap[0] was replaced by a better candidate.
            var worst = index
            if (left < heap.size && isWorse(heap[left], heap[worst], targetColor, usageCounts, distanceCache)) {
                worst = left
            }
            if (right < heap.size && isWorse(heap[right], heap[worst], targetColor, usageCounts, distanceCache)) {
                worst = right
            }
            if (worst == index) break
            val tmp = heap[worst]
            heap[worst] = heap[index]
            heap[index] = tmp
            index = worst
        }
    }
}
