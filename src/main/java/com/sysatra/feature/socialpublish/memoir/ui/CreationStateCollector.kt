/*
 * Refreshes the memoir hub view model only when a timeline creation state is Created or Failed;
 * every other emitted state is ignored.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.data.MemoirTimelineCreationState

import kotlinx.coroutines.flow.FlowCollector

class CreationStateCollector(private val model: MemoirHubViewModel) : FlowCollector<MemoirTimelineCreationState> {
    override suspend fun emit(value: MemoirTimelineCreationState) {
        if (value == MemoirTimelineCreationState.Created || value == MemoirTimelineCreationState.Failed) {
            model.refresh()
        }
    }
}
