/*
 * Adapts the memoir banner view model's dismiss call into a plain no-argument callback object.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.memoir.ui.TimelineMemoirGenerateBannerViewModel

private class DismissMemoirBannerAction(
    private val viewModel: TimelineMemoirGenerateBannerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}
