/*
 * Uses each Unit emission as a trigger to recompute whether the current draft is editable.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

private class DraftEditableFlagCollector(
    private val vm: TimelineViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        vm._hasEditableCurrentDraft.value =
            vm.socialDraftJoinCoordinator.hasEditableCurrentDraft()
    }
}
