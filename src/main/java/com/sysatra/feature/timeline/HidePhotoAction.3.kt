package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.update

/** 将指定 id 标记为隐藏。 */
class HidePhotoAction(
    private val photoId: Long,
    private val viewModel: TimelineSearchViewModel,
) {
    suspend operator fun invoke() {
        val requested = TimelineSelectionExpansion.expandDisplayUnits(setOf(photoId), viewModel.searchPool.value)
        // If expansion yields nothing, hide just the requested id.
        val ids = requested.ifEmpty { listOf(photoId) }
        // An empty repository result counts as every requested id being confirmed.
        val confirmedHiddenIds = viewModel.repository.markHiddenBatch(ids).toSet().ifEmpty { ids.toSet() }
        viewModel.searchPool.update { current -> current.filterNot { photo -> photo.id in confirmedHiddenIds } }
        viewModel.dismissViewer()
    }
}
