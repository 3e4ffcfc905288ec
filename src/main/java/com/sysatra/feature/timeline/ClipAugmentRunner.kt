package com.sysatra.feature.timeline

/** Runs the owner's CLIP augmentation for each emitted trigger. */
private class ClipAugmentRunner(private val owner: TimelineSearchViewModel) {
    /**
     * Runs once per trigger and suspends until runClipAugment returns.
     */
    suspend operator fun invoke(trigger: TimelineSearchViewModel.ClipAugmentTrigger) {
        owner.runClipAugment(trigger)
    }
}
