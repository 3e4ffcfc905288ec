/*
 * Function object that takes one id and forwards it to the view model's navigateViewerToPhoto.
 */
package com.sysatra.feature.timeline

class NavigateViewerToPhotoAction(
    private val viewModel: TimelineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.navigateViewerToPhoto(id)
    }
}
