/*
 * Passes the social publish view model's media ids for weak recommendation to the timeline view
 * model to begin weak suggest selection.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.ui.SocialPublishTimelineViewModel

internal suspend fun beginWeakSuggestSelection(
    viewModel: TimelineViewModel,
    socialPublishViewModel: SocialPublishTimelineViewModel,
) {
    viewModel.beginWeakSuggestSelection(socialPublishViewModel.mediaIdsForWeakRecommendation())
}
