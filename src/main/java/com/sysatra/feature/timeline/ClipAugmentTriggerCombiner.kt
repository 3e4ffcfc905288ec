package com.sysatra.feature.timeline

/**
 * Combines the query text and flags into one trigger. The text is kept only
 * while a selection is active and no candidate set is given; otherwise it is
 * empty. Strict mode also requires an active selection.
 */
internal class ClipAugmentTriggerCombiner {
    suspend operator fun invoke(
        text: String,
        isStrict: Boolean,
        pendingSearch: Boolean,
        hasActiveSelection: Boolean,
        candidateIds: Set<Long>?,
    ) = TimelineSearchViewModel.ClipAugmentTrigger(
        if (hasActiveSelection && candidateIds == null) text else "",
        isStrict && hasActiveSelection,
        pendingSearch,
    )
}
