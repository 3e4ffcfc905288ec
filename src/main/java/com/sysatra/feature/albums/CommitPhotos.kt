/*
 * Sets isPublishingGrid in the UI state, then publishes grid cells for the full displayed list,
 * passing true and the head items.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.update

private suspend fun AlbumDetailViewModel.commitPhotos(
    fullDisplayed: List<AlbumDetailPhotoItem>,
    head: List<AlbumDetailPhotoItem>,
) {
    _uiState.update {
        it.copy(
            isPublishingGrid = true,
        )
    }
    publishGridCells(fullDisplayed, true, head)
}
