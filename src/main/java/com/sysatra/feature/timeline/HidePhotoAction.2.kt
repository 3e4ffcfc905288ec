package com.sysatra.feature.timeline

/**
 * Forwards the photo id to hidePhoto without checking it first.
 */
class HidePhotoAction(
    private val viewModel: TimelineSearchViewModel,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        viewModel.hidePhoto(photoId)
    }
}
