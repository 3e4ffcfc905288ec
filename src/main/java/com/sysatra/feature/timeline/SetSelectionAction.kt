/*
 * Callback object taking an item id and a selected flag, passed unchanged to the view model's
 * setSelection.
 */
package com.sysatra.feature.timeline

private class SetSelectionAction(
    private val viewModel: TimelineViewModel,
) : (Long, Boolean) -> Unit {
    override fun invoke(
        id: Long,
        selected: Boolean,
    ) {
        viewModel.setSelection(id, selected)
    }
}
