/*
 * Callback object taking a chip and forwarding it to the timeline view model's selectChip.
 */
package com.sysatra.feature.timeline

private class SelectChipAction(
    private val viewModel: TimelineViewModel,
) : (TimelineLibraryChip) -> Unit {
    override fun invoke(chip: TimelineLibraryChip) {
        viewModel.selectChip(chip)
    }
}
