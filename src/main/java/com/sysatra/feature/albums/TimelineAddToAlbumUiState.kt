/*
 * Immutable UI state that starts loading with no albums; per-album covers and photo counts are
 * keyed by album id, and row errors sit apart from screen errors. A finished message is either
 * plain text or a resource id with format arguments.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

data class TimelineAddToAlbumUiState(
    val isLoading: Boolean = true,
    val albums: List<AlbumDto> = emptyList(),
    val coversByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap(),
    val photoCountsByAlbumId: Map<String, Int> = emptyMap(),
    val committingAlbumId: String? = null,
    val rowErrorAlbumId: String? = null,
    val rowError: AlbumsError? = null,
    val error: AlbumsError? = null,
    val finishedMessage: String? = null,
    val finishedMessageRes: Int? = null,
    val finishedMessageArgs: List<Any> = emptyList(),
)
