/*
 * On every Unit signal, asks the view model's draft join coordinator whether an editable current
 * draft exists and writes the answer into the view model's state.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** 动态更新可编辑草稿状态。 */
class EditableDraftStateCollector(
    private val viewModel: TimelineSearchViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel._hasEditableCurrentDraft.value = viewModel.socialDraftJoinCoordinator.hasEditableCurrentDraft()
    }
}
