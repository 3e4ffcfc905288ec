/*
 * Does the same as DismissViewerAction: each call runs the view model's dismissViewer.
 */
package com.sysatra.feature.timeline

class DismissViewerFromGridAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissViewer()
    }
}
