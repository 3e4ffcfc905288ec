/*
 * Callback object forwarding one item id to the timeline view model's toggleSelection.
 */
package com.sysatra.feature.timeline

private class ToggleSelectionAction(
    private val viewModel: TimelineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.toggleSelection(id)
    }
}
