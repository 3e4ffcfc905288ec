/*
 * Turns a no-argument callback into a view-model skip toggle for the bound row's id.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

internal class ToggleSkipAction(
    private val viewModel: MemoryTimelineViewModel,
    private val row: MemoryTimelineAxisRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSkip(row.id)
    }
}
