/*
 * Passes straight through to the view model's consumePendingPhotoJump and adds no logic of its
 * own.
 */
package com.sysatra.feature.timeline

internal fun consumePhotoJumpEffect(viewModel: TimelineViewModel) {
    viewModel.consumePendingPhotoJump()
}
