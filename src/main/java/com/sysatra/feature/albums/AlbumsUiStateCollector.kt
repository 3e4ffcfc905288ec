/*
 * Writes each emitted list of album ids into the UI state as pinnedAlbumIds, replacing the
 * previous list.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AlbumsUiStateCollector(
    private val model: AlbumsViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        model._uiState.update { it.copy(pinnedAlbumIds = value) }
    }
}
