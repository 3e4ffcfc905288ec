/*
 * Grows a mosaic's photo pool from chosen representatives out of a wider library. expand averages
 * the representatives' embeddings into a normalized anchor (semanticAnchor), then takes the
 * library photos most similar to it, more than the gap requires (semanticTop with semanticBudget).
 * It then spreads the representatives plus those picks across dominant-color buckets
 * (colorDiversify) and appends the new photos after the representatives. The functions read only
 * their arguments, except defaultTargetPoolSize, which is computed from MosaicPoolPolicy on every
 * access.
 */
package com.sysatra.feature.mosaic.domain

import com.sysatra.ml.mobileclip.ClipEmbeddingMath
import kotlin.math.ceil

/**
 * 素材池扩充——**语义 anchor 优先 → 颜色补宽**。
 * ``MosaicPoolExpander`` 是纯函数（无依赖），可单测。
 */
object MosaicPoolExpander {
    /**
     * Semantic picks exceed the remaining gap by 20%, so colorDiversify has more candidates than
     * open slots to choose from.
     */
    const val SEMANTIC_CANDIDATE_OVERSHOOT_RATIO = 1.2f

    /**
     * 代表池的平均 embedding 作 anchor。
     * 无 embedding 或维度与首个不一致的代表不计入；anchor 输出 L2 归一化。
     */
    fun semanticAnchor(representatives: List<MosaicCandidate>): FloatArray? {
        val vectors = representatives.mapNotNull { it.semanticEmbedding }
        if (vectors.isEmpty()) return null
        // The first embedding fixes the dimension; later vectors of another length are skipped and
        // not counted in the average.
        val dim = vectors[0].size
        val sum = FloatArray(dim)
        var count = 0
        for (vector in vectors) {
            if (vector.size != dim) continue
            for (index in 0 until dim) sum[index] += vector[index]
            count++
        }
        if (count == 0) return null
        // Dividing by the number of vectors actually summed gives their mean, which is then
        // L2-normalized; e.g. [1, 0] and [0, 1] average to [0.5, 0.5] before normalizing.
        for (index in 0 until dim) sum[index] /= count.toFloat()
        return ClipEmbeddingMath.l2Normalize(sum)
    }

    /**
     * anchor 与候选 embedding 的 cosine 相似度，高的靠前，取前 [count]；
     * 排除 [excluding] 内 id。
     */
    fun semanticTop(
        candidates: List<MosaicCandidate>,
        anchor: FloatArray?,
        count: Int,
        excluding: Set<String>,
    ): List<MosaicCandidate> {
        if (count <= 0) return emptyList()
        // Excluded identifiers, the representatives in expand, never appear in the result or take
        // up any of count.
        val eligible = candidates.filter { it.localIdentifier !in excluding }
        if (anchor == null) {
            // 无 anchor 时按原顺序取前 N 张作无语义回退
            return eligible.take(count)
        }
        // 无 embedding 的候选相似度按 -1 计，排在最后
        return eligible.sortedWith { lhs, rhs ->
            val lhsSimilarity = lhs.semanticEmbedding?.let { 1f - ClipEmbeddingMath.cosineDistance(anchor, it) } ?: -1f
            val rhsSimilarity = rhs.semanticEmbedding?.let { 1f - ClipEmbeddingMath.cosineDistance(anchor, it) } ?: -1f
            if (lhsSimilarity != rhsSimilarity) {
                // Reversed comparison sorts by descending similarity; equal similarities fall back
                // to localIdentifier ascending for a repeatable order.
                rhsSimilarity.compareTo(lhsSimilarity)
            } else {
                lhs.localIdentifier.compareTo(rhs.localIdentifier)
            }
        }.take(count)
    }

    /**
     * 颜色补宽：将 [candidates] 按 histogram 主峰分桶，按桶键升序从各桶轮转取样，
     * 不足 [targetCount] 时再补入无颜色特征的候选。
     */
    fun colorDiversify(
        candidates: List<MosaicCandidate>,
        targetCount: Int,
    ): List<MosaicCandidate> {
        if (targetCount <= 0 || candidates.isEmpty()) return emptyList()
        val buckets = mutableMapOf<Int, MutableList<MosaicCandidate>>()
        val uniform = mutableListOf<MosaicCandidate>()
        for (candidate in candidates) {
            val color = candidate.colorFeature
            if (color == null) {
                uniform += candidate
                continue
            }
            // The dominant bin is the histogram index with the largest value; maxByOrNull keeps
            // the first such index on ties, and an empty histogram yields null.
            val dominant = color.histogram.indices.maxByOrNull { color.histogram[it] }
            if (dominant == null) {
                uniform += candidate
                continue
            }
            buckets.getOrPut(dominant) { mutableListOf() } += candidate
        }
        val bucketKeys = buckets.keys.sorted() // 固定主峰顺序
        val result = mutableListOf<MosaicCandidate>()
        val indices = mutableMapOf<Int, Int>()
        // Round-robin: each pass takes the next unused item from every bucket in ascending key
        // order; e.g. buckets {2: [a, b, c], 5: [d]} with targetCount 3 give a, d, then b.
        while (result.size < targetCount) {
            var progressed = false
            for (key in bucketKeys) {
                val index = indices[key] ?: 0
                val bucket = buckets[key] ?: continue
                if (index < bucket.size) {
                    result += bucket[index]
                    indices[key] = index + 1
                    progressed = true
                    // This break leaves only the for loop; the while condition then sees the
                    // target reached and stops.
                    if (result.size == targetCount) break
                }
            }
            // Every bucket is drained before targetCount was reached, so no further pass can add
            // anything.
            if (!progressed) break
        }
        if (result.size < targetCount) {
            // Candidates without a usable histogram only fill the slots the buckets could not, in
            // input order.
            result += uniform.take(targetCount - result.size)
        }
        return result
    }

    /**
     * 两步补宽：语义 anchor 优先 → 颜色补宽。
     * ① 从 [libraryCandidates] 按 cosine 相似度取 top-M（M 为缺口乘 [SEMANTIC_CANDIDATE_OVERSHOOT_RATIO] 向上取整）
     * ② [colorDiversify] 分桶轮转补到 [targetPoolSize]
     * ③ 返回 **representatives 首 + 补宽样本**——不丢弃已选的代表
     */
    fun expand(
        representatives: List<MosaicCandidate>,
        libraryCandidates: List<MosaicCandidate>,
        targetPoolSize: Int = defaultTargetPoolSize,
    ): List<MosaicCandidate> {
        val repIds = representatives.map(MosaicCandidate::localIdentifier).toSet()
        val semanticBudget = semanticBudget(
            targetPoolSize = targetPoolSize,
            representativeCount = representatives.size,
        )

        val semantic = semanticTop(
            candidates = libraryCandidates,
            anchor = semanticAnchor(representatives),
            count = semanticBudget,
            excluding = repIds,
        )
        val groupedPool = colorDiversify(
            candidates = representatives + semantic,
            targetCount = targetPoolSize,
        )

        // Representatives always come first and are never dropped; seen skips them and any
        // repeated identifier in groupedPool.
        val pool = representatives.toMutableList()
        val seen = repIds.toMutableSet()
        for (candidate in groupedPool) {
            if (candidate.localIdentifier !in seen) {
                pool += candidate
                seen += candidate.localIdentifier
            }
            // With more representatives than targetPoolSize, the budget is 0 and groupedPool holds
            // only representatives, so the result is the representatives alone, longer than the
            // target.
            if (pool.size == targetPoolSize) break
        }
        return pool
    }

    fun semanticBudget(
        targetPoolSize: Int,
        representativeCount: Int,
    ): Int {
        val gap = (targetPoolSize - representativeCount).coerceAtLeast(0)
        // E.g. targetPoolSize 10 with 4 representatives: the gap is 6, 6 * 1.2 = 7.2, and ceil
        // gives 8; a negative gap is clamped to 0 first.
        return ceil(gap * SEMANTIC_CANDIDATE_OVERSHOOT_RATIO).toInt()
    }

    /** 默认目标池大小：HEART 模板、FULL 密度下的开放阈值。 */
    val defaultTargetPoolSize: Int
        get() = MosaicPoolPolicy.openThreshold(
            MosaicTemplate.HEART,
            MosaicDensityTier.FULL,
        )
}
