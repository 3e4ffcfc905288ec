/*
 * Turns selectContentChip into a callback that passes a content chip through unchanged.
 */
package com.sysatra.feature.timeline

class SelectContentChipAction(
    private val viewModel: TimelineSearchViewModel,
) : (PhotoContentSceneChip) -> Unit {
    override fun invoke(chip: PhotoContentSceneChip) {
        viewModel.selectContentChip(chip)
    }
}
