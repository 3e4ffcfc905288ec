/*
 * Adapts a per-reference callback into a view-model demotion call that also carries the bound
 * row's id and its full photo reference list.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

internal class DemoteFromFirstScreenAction(
    private val viewModel: MemoryTimelineViewModel,
    private val row: MemoryTimelineAxisRow,
) : (String) -> Unit {
    override fun invoke(ref: String) {
        viewModel.demoteFromFirstScreen(row.id, ref, row.photoRefs)
    }
}
