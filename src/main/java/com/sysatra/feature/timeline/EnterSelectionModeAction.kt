/*
 * Callback object that forwards to the timeline view model's enterSelectionMode.
 */
package com.sysatra.feature.timeline

private class EnterSelectionModeAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterSelectionMode()
    }
}
