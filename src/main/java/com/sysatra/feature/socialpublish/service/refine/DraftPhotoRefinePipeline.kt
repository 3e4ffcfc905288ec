package com.sysatra.feature.socialpublish.service.refine

import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.DraftPreviewPublishLine
import com.sysatra.feature.socialpublish.domain.SubjectClass
import com.sysatra.feature.socialpublish.service.SelectionCandidate

/**
 * Pure, platform-free orchestrator for the draft Photo Refine pass.
 *
 * Flow, on the [orderedRefs] snapshot:
 * 1. dedupe (first occurrence wins, order preserved);
 * 2. [SimilarPhotoGrouper] collapses near-dupes, folding them **behind** the kept photo;
 * 3. order the kept photos via [PhotoDiversityRanker] (optionally boosted by
 *    [preferredAffinities] / filtered by [rejectedAffinities]); kept photos the ranker left out
 *    follow in input order;
 * 4. append the folded duplicates in input order.
 *
 * [Result.publishCount] is the size of the publishing section that
 * `DraftPreviewPublishLine.split` yields for [Result.orderedRefs], with the folded refs passed
 * along, so the number matches what the preview shows.
 */
object DraftPhotoRefinePipeline {

    data class Result(
        val orderedRefs: List<String>,
        val collapsedGroups: List<SimilarPhotoGrouper.Group>,
        val publishCount: Int,
    )

    fun refine(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        vectors: Map<String, FloatArray>,
        candidates: List<SelectionCandidate>,
        metadata: Map<String, SimilarPhotoGrouper.Metadata> = emptyMap(),
        preferredAffinities: Set<SubjectClass> = emptySet(),
        rejectedAffinities: Set<SubjectClass> = emptySet(),
    ): Result {
        val deduped = dedupePreserveOrder(orderedRefs)
        /**
         * Empty or all-duplicate input returns early, and the grouper and ranker are never called.
         */
        if (deduped.isEmpty()) return Result(emptyList(), emptyList(), 0)

        /**
         * If several candidates share a ref, the last one's score wins.
         */
        val scores = candidates.associate { it.ref to it.aestheticScore }
        // Only `burst:` group ids are handed to the grouper.
        val burstIdsByRef = candidates
            .mapNotNull { candidate ->
                candidate.groupId
                    ?.takeIf { it.startsWith("burst:") }
                    ?.let { groupId -> candidate.ref to groupId }
            }
            .toMap()

        // 1. group near-duplicates of `deduped`.
        val groups = SimilarPhotoGrouper.group(
            orderedRefs = deduped,
            vectors = vectors,
            aestheticScores = scores,
            metadata = metadata,
            burstGroupKeys = burstIdsByRef,
        )

        /**
         * Groups that folded nothing are left out of the reported groups, but their keepers are
         * still ranked.
         */
        val collapsedGroups = groups.filter { it.foldedRefs.isNotEmpty() }
        val foldedRefs = collapsedGroups.flatMap { it.foldedRefs }.toSet()
        val keptRefs = groups.map { it.keptRef }

        // 2. rank ONLY the kept photos, capped at the channel's publish count (or all keepers
        //    when the channel has none).
        val candidatesByRef = candidates.associateBy { it.ref }
        /**
         * Kept refs without a candidate are not ranked, but they still return through restKept
         * below.
         */
        val keptCandidates = keptRefs.mapNotNull { ref -> candidatesByRef[ref] }
        /**
         * For example, a channel count of 10 with 4 ranked keepers gives 4, and a channel with no
         * count gives all keepers.
         */
        val maxForFloor = DraftPreviewPublishLine.publishCount(channel)
            ?.let { minOf(it, keptCandidates.size) }
            ?: keptCandidates.size
        val rankedKept = PhotoDiversityRanker.rank(
            candidates = keptCandidates,
            vectors = vectors,
            maxCount = maxForFloor.coerceAtLeast(0),
            preferredAffinities = preferredAffinities,
            rejectedAffinities = rejectedAffinities,
        )

        // 3. kept order = ranker output, with any kept photo the ranker left out re-appended in
        //    input order.
        val rankedSet = rankedKept.toSet()
        val restKept = keptRefs.filter { it !in rankedSet }
        val inputOrder = deduped.withIndex().associate { it.value to it.index }
        /**
         * Kept photos the ranker skipped follow in input order; a ref not found in the deduped
         * input sorts last.
         */
        val orderedKept = rankedKept + restKept.sortedBy { inputOrder[it] ?: Int.MAX_VALUE }

        // 4. append the duplicates at the end (in input order).
        val folded = deduped.filter { it in foldedRefs }
        val ordered = orderedKept + folded

        /**
         * Split runs on the final order with the folded refs, so the count matches the preview's
         * publishing section.
         */
        val publishCount = DraftPreviewPublishLine
            .split(ordered, channel, foldedRefs).publishing.size

        return Result(
            orderedRefs = ordered,
            collapsedGroups = collapsedGroups,
            publishCount = publishCount,
        )
    }

    private fun dedupePreserveOrder(refs: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(refs.size)
        // HashSet.add returns false on a repeat, so the first occurrence wins: [a, b, a, c]
        // becomes [a, b, c].
        for (ref in refs) if (seen.add(ref)) out.add(ref)
        return out
    }
}
