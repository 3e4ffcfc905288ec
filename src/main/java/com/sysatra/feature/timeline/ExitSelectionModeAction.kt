/*
 * Callback object that forwards to the timeline view model's exitSelectionMode.
 */
package com.sysatra.feature.timeline

private class ExitSelectionModeAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exitSelectionMode()
    }
}
