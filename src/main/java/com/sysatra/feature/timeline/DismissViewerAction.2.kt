package com.sysatra.feature.timeline

/**
 * Takes no arguments and closes the viewer through the view model.
 */
class DismissViewerAction(
    private val viewModel: TimelineSearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissViewer()
    }
}
