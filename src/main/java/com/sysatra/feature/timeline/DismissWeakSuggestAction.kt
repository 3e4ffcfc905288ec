/*
 * Adapts the social publish view model's dismissWeakSuggest call into a plain no-argument callback
 * object.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.ui.SocialPublishTimelineViewModel

private class DismissWeakSuggestAction(
    private val viewModel: SocialPublishTimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissWeakSuggest()
    }
}
