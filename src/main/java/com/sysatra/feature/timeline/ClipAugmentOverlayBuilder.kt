package com.sysatra.feature.timeline

/** Builds the CLIP overlay for the trigger's query. */
private class ClipAugmentOverlayBuilder(
    private val model: TimelineSearchViewModel,
    private val trigger: TimelineSearchViewModel.ClipAugmentTrigger,
) {
    /**
     * Only the trigger's query is passed to the view model.
     */
    suspend operator fun invoke(): ClipAugmentOverlay = model.buildClipOverlay(trigger.query)
}
