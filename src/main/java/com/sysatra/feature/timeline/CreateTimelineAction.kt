/*
 * Adapts the memoir banner view model's createTimeline call into a plain no-argument callback
 * object.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.memoir.ui.TimelineMemoirGenerateBannerViewModel

private class CreateTimelineAction(
    private val viewModel: TimelineMemoirGenerateBannerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.createTimeline()
    }
}
