package com.sysatra.feature.socialpublish.service.refine

import com.sysatra.feature.socialpublish.domain.SubjectClass
import com.sysatra.feature.socialpublish.service.PhotoSelectionRanker
import com.sysatra.feature.socialpublish.service.SelectionCandidate

/**
 * Greedily pick ≤ maxCount photos by score. After each pick, every remaining photo whose
 * cosine similarity to the picked one exceeds the threshold has its score multiplied by the
 * diversity penalty factor.
 */
internal object PhotoDiversityRanker {

    internal object Spec {
        // Refs closer than this to an already-picked ref get their score multiplied by the
        // penalty factor, so they are placed later.
        const val DIVERSITY_PENALTY_THRESHOLD = 0.7f
        /**
         * Compounds per close pick: a ref within the threshold of two picked refs drops from 1.0
         * to 0.3 and then to 0.09.
         */
        const val DIVERSITY_PENALTY_FACTOR: Double = 0.3
    }

    /**
     * Rank and pick up to [maxCount] refs.
     */
    fun rank(
        candidates: List<SelectionCandidate>,
        vectors: Map<String, FloatArray>,
        maxCount: Int,
        diversityThreshold: Float = Spec.DIVERSITY_PENALTY_THRESHOLD,
        diversityPenaltyFactor: Double = Spec.DIVERSITY_PENALTY_FACTOR,
        publishedGroupIds: Set<String> = emptySet(),
        preferredAffinities: Set<SubjectClass> = emptySet(),
        rejectedAffinities: Set<SubjectClass> = emptySet(),
    ): List<String> {
        // A non-positive count returns before any scoring or quality filtering runs.
        if (maxCount <= 0) return emptyList()

        val baseScored = scoreboard(
            candidates, publishedGroupIds, preferredAffinities, rejectedAffinities,
        )

        return greedyPick(baseScored, vectors, maxCount, diversityThreshold, diversityPenaltyFactor)
    }

    /** Ranks every candidate. */
    fun rankAll(
        candidates: List<SelectionCandidate>,
        vectors: Map<String, FloatArray>,
        diversityThreshold: Float = Spec.DIVERSITY_PENALTY_THRESHOLD,
        diversityPenaltyFactor: Double = Spec.DIVERSITY_PENALTY_FACTOR,
    ): List<String> = rank(
        candidates, vectors, maxCount = Math.max(candidates.size, 1),
        diversityThreshold = diversityThreshold,
        diversityPenaltyFactor = diversityPenaltyFactor,
    )

    private fun scoreboard(
        candidates: List<SelectionCandidate>,
        publishedGroupIds: Set<String>,
        preferredAffinities: Set<SubjectClass>,
        rejectedAffinities: Set<SubjectClass>,
    ): MutableList<Pair<String, Double>> {
        // Drop candidates that fail the quality pre-filter, unless every candidate is flagged
        // (then keep them all).
        val qualityFiltered = candidates.filter { !it.isLowQuality }.ifEmpty { candidates }
        return PhotoSelectionRanker.foldToRepresentatives(qualityFiltered)
            .map { c -> c.ref to PhotoSelectionRanker.score(c, publishedGroupIds, preferredAffinities, rejectedAffinities) }
            .toMutableList()
    }

    private fun greedyPick(
        scored: List<Pair<String, Double>>,
        vectors: Map<String, FloatArray>,
        maxCount: Int,
        diversityThreshold: Float,
        diversityPenaltyFactor: Double,
    ): List<String> {
        // Ties on score break by ref, so equal scores give the same order on every run.
        var remaining = scored.sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first }).toMutableList()
        val picked = mutableListOf<String>()

        while (picked.size < maxCount && remaining.isNotEmpty()) {
            val top = remaining.removeAt(0)
            picked.add(top.first)
            // A pick with no vector penalises nothing, so the remaining scores and order carry
            // over unchanged.
            val topVec = vectors[top.first] ?: continue
            // The list is re-sorted after penalising, so the next removeAt(0) takes the highest
            // adjusted score.
            remaining = remaining.map { (ref, score) ->
                val vec = vectors[ref]
                if (vec != null) {
                    val sim = ClipEmbeddingSimilarity.cosineSimilarity(topVec, vec)
                    // The check is strict, so a similarity exactly at the threshold keeps its full
                    // score.
                    val penalized = if (sim > diversityThreshold) score * diversityPenaltyFactor else score
                    ref to penalized
                } else {
                    ref to score
                }
            }.sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
                .toMutableList()
        }
        return picked
    }
}
