/*
 * Callback object that forwards to the timeline view model's pauseLibraryScan.
 */
package com.sysatra.feature.timeline

private class PauseLibraryScanAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.pauseLibraryScan()
    }
}
