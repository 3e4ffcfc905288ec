package com.sysatra.feature.timeline

/**
 * The kind of change a timeline-burst mutation made to the photo-id
 * grouping the timeline renders: a merge, a detach or a set-cover.
 */
sealed class TimelineSceneMutationKind {
    /**
     * Equality covers all three fields, so merges into one group differ when their prior source
     * ids differ.
     */
    data class Merge(
        val chosenRepId: Long,
        val finalGroupId: String,
        /** The source group's id before the merge absorbed it, or `null`. */
        val oldSourceGroupId: String? = null
    ) : TimelineSceneMutationKind()

    data class Detach(
        val result: BurstClusterMutator.DetachResult,
        val groupId: String
    ) : TimelineSceneMutationKind()

    /**
     * Callers omitting oldRepresentativeId get null, meaning no prior representative is carried.
     */
    data class SetCover(
        val groupId: String,
        val newRepresentativeId: Long,
        /** Representative before the swap, or `null`. */
        val oldRepresentativeId: Long? = null
    ) : TimelineSceneMutationKind()
}
