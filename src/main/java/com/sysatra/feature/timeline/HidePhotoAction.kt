/*
 * Function object that takes one id and forwards it to the view model's hidePhoto.
 */
package com.sysatra.feature.timeline

class HidePhotoAction(
    private val viewModel: TimelineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.hidePhoto(id)
    }
}
