package com.sysatra.feature.timeline

/**
 * Forwards the photo id to markAsPhoto without checking it first.
 */
class MarkAsPhotoAction(
    private val viewModel: TimelineSearchViewModel,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        viewModel.markAsPhoto(photoId)
    }
}
