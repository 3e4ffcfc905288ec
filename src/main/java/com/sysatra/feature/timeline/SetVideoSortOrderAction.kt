/*
 * Callback object that hands a chosen video sort order to the timeline view model.
 */
package com.sysatra.feature.timeline

private class SetVideoSortOrderAction(
    private val viewModel: TimelineViewModel,
) : (TimelineVideoSortOrder) -> Unit {
    override fun invoke(order: TimelineVideoSortOrder) {
        viewModel.setVideoSortOrder(order)
    }
}
