/*
 * Decides which ranked CLIP hits to keep. filterHits drops all hits when the best score is below
 * the floor from absoluteFloor; otherwise it keeps hits at or above the larger of that floor and
 * best score × relativeKeepRatio, and caps the result at five when scores cluster tightly.
 */
package com.sysatra.feature.timeline

import kotlin.math.max

/**
 * CLIP 开放检索的精度策略（纯 Kotlin，便于单测）。
 *
 * 仅按相对「最高分 × ratio」筛选时，最强命中也很差也会全部通过，故先用绝对最低分把关。
 *
 * 绝对最低分（最高分低于则全部弃掉）：
 * - 中文短 query（不超过 4 字）：0.12
 * - 其他：0.18
 */
object ClipSemanticSearchRelevancePolicy {

    data class Hit(val photo: TimelinePhoto, val score: Float)

    fun absoluteFloor(query: String): Float {
        val q = query.trim()
        /**
         * Length is counted after trimming, so a four-character Chinese query gets 0.12 and a
         * five-character one 0.18.
         */
        val short = ClipSemanticSearch.looksLikeChineseOpenQuery(q) && q.length <= 4
        return if (short) 0.12f else 0.18f
    }

    /**
     * 绝对底线 + 相对保留比；分数区分度低时条数封顶 5。
     */
    fun filterHits(
        hits: List<Hit>,
        query: String,
        relativeKeepRatio: Float = 0.92f
    ): List<Hit> {
        if (hits.isEmpty()) return emptyList()
        val maxScore = hits.maxOf { it.score }
        val floor = absoluteFloor(query)
        if (maxScore < floor) return emptyList()
        // With max 0.30 and ratio 0.92 the threshold is 0.276; with max 0.19 the product 0.1748 is
        // raised to the 0.18 floor.
        val threshold = max(floor, maxScore * relativeKeepRatio)
        val kept = hits.filter { it.score >= threshold }
        // Clustering is judged over all input hits, not only kept ones; kept preserves input
        // order, so ranked input yields the top five.
        if (kept.size > 5 && isLowDiscrimination(hits, maxScore)) {
            return kept.take(5)
        }
        return kept
    }

    /**
     * 最高分与平均分之差小于 0.075 时视为区分度低（分数整簇贴近）。
     */
    fun isLowDiscrimination(hits: List<Hit>): Boolean {
        if (hits.isEmpty()) return false
        val max = hits.maxOf { it.score }
        return isLowDiscrimination(hits, max)
    }

    private fun isLowDiscrimination(hits: List<Hit>, maxScore: Float): Boolean {
        if (hits.isEmpty()) return false
        val mean = hits.sumOf { it.score.toDouble() }.toFloat() / hits.size
        // Max 0.25 with mean 0.20 gives a gap of 0.05, below 0.075, so the hits count as low
        // discrimination.
        return (maxScore - mean) < 0.075f
    }
}
