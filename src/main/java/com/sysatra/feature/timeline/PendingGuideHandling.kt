/*
 * Acts on a queued first-use guide destination. Write opens photo selection on the timeline, while
 * Memories and Collect hand off to the social publish hub with memoir focus.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.State
import com.sysatra.feature.socialpublish.ui.SocialPublishHubFocusHandoff

internal suspend fun handlePendingGuide(
    viewModel: TimelineViewModel,
    onNavigateToSocialPublish: () -> Unit,
    pendingGuide: State<FirstUseGuideDestination?>,
) {
    // A null value means no guide is pending, so nothing is consumed or changed.
    when (pendingGuide.value) {
        FirstUseGuideDestination.Write -> {
            viewModel.selectChip(TimelineLibraryChip.Photos)
            viewModel.enterSelectionMode()
            FirstUseGuideHandoff.consume()
        }
        FirstUseGuideDestination.Memories,
        FirstUseGuideDestination.Collect -> {
            FirstUseGuideHandoff.consume()
            SocialPublishHubFocusHandoff.requestMemoirFocus()
            onNavigateToSocialPublish()
        }
        null -> Unit
    }
}
