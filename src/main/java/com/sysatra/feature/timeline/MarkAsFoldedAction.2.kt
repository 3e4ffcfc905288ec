package com.sysatra.feature.timeline

/**
 * Forwards the photo id to markAsFolded without checking it first.
 */
class MarkAsFoldedAction(
    private val viewModel: TimelineSearchViewModel,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        viewModel.markAsFolded(photoId)
    }
}
