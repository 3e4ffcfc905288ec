/*
 * No-argument function object that forwards each call to the view model's dismissViewer.
 */
package com.sysatra.feature.timeline

class DismissViewerAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissViewer()
    }
}
