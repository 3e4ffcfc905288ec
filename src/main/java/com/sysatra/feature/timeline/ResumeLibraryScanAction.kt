/*
 * Callback object that forwards to the timeline view model's resumeLibraryScan.
 */
package com.sysatra.feature.timeline

private class ResumeLibraryScanAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resumeLibraryScan()
    }
}
