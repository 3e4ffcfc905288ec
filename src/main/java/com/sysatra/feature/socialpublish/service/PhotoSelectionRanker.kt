/*
 * Picks the refs of the best photo candidates. Low-quality candidates are dropped, unless that
 * would leave none. Each non-empty group then keeps its top aesthetic candidate. The rest are
 * scored by a weighted sum and sorted by score, highest first, with ref as the tie-break. The
 * object is stateless.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.SubjectClass
import kotlin.math.max

object PhotoSelectionRanker {

    fun foldToRepresentatives(
        candidates: List<SelectionCandidate>,
    ): List<SelectionCandidate> {
        val byGroup = mutableMapOf<String, SelectionCandidate>()
        val outliers = mutableListOf<SelectionCandidate>()
        for (candidate in candidates) {
            val gid = candidate.groupId
            if (gid.isNullOrEmpty()) {
                outliers += candidate
                continue
            }
            val existing = byGroup[gid]
            // The strict comparison keeps the earlier candidate when scores tie. Ungrouped
            // candidates are all kept, and the output order does not matter because select sorts
            // again.
            if (existing == null || candidate.aestheticScore > existing.aestheticScore) {
                byGroup[gid] = candidate
            }
        }
        return outliers + byGroup.values
    }

    fun score(
        candidate: SelectionCandidate,
        publishedGroupIds: Set<String> = emptySet(),
        preferredAffinities: Set<SubjectClass> = emptySet(),
        rejectedAffinities: Set<SubjectClass> = emptySet(),
    ): Double {
        // Example: aesthetic 0.7, a primary subject (+0.12), 14 days old (0.5 × 0.08 = +0.04) and
        // a published group (−0.25) give 0.61. An affinity found in both the preferred and
        // rejected sets gets both adjustments.
        var total = candidate.aestheticScore * 1.0
        if (candidate.hasPrimarySubject) total += 0.12
        total += freshnessScore(candidate.freshnessDays) * 0.08
        if (candidate.subjectAffinity in preferredAffinities) total += 0.10
        val gid = candidate.groupId
        if (gid != null && gid in publishedGroupIds) total -= 0.25
        if (candidate.subjectAffinity in rejectedAffinities) total -= 0.15
        return total
    }

    fun select(
        candidates: List<SelectionCandidate>,
        maxCount: Int,
        publishedGroupIds: Set<String> = emptySet(),
        preferredAffinities: Set<SubjectClass> = emptySet(),
        rejectedAffinities: Set<SubjectClass> = emptySet(),
    ): List<String> {
        if (maxCount <= 0) return emptyList()
        val qualified = candidates.filter { !it.isLowQuality }
        // If every candidate is low quality, all of them are ranked rather than returning nothing.
        val pool = foldToRepresentatives(qualified.ifEmpty { candidates })
        return pool
            .map { it.ref to score(it, publishedGroupIds, preferredAffinities, rejectedAffinities) }
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
            .take(maxCount)
            .map { it.first }
    }

    private fun freshnessScore(days: Int): Double {
        val halfLifeDays = 14.0
        // 0 days gives 1.0, 14 gives 0.5 and 28 gives about 0.33. Negative ages are clamped to 0,
        // so they score 1.0.
        return 1.0 / (1.0 + max(0, days) / halfLifeDays)
    }
}
