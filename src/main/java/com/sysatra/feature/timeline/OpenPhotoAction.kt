/*
 * Turns openPhoto into a callback that passes the photo id through unchanged.
 */
package com.sysatra.feature.timeline

class OpenPhotoAction(
    private val viewModel: TimelineSearchViewModel,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        viewModel.openPhoto(photoId)
    }
}
