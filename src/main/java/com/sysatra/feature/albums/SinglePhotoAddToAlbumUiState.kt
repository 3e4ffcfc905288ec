/*
 * Holds the screen state for adding one photo to albums: album lists, add and remove progress,
 * per-album and screen errors, and covers and photo counts keyed by album id.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

/**
 * The defaults describe loading before any data arrives.
 */
data class SinglePhotoAddToAlbumUiState(
    val isLoading: Boolean = true,
    val allAlbums: List<AlbumDto> = emptyList(),
    val addableAlbums: List<AlbumDto> = emptyList(),
    val membershipAlbums: List<AlbumDto> = emptyList(),
    val alreadyInAlbumIds: Set<String> = emptySet(),
    val canRemoveByAlbumId: Map<String, Boolean> = emptyMap(),
    val addState: SinglePhotoAddState = SinglePhotoAddState.Idle,
    val removingAlbumId: String? = null,
    val rowErrorAlbumId: String? = null,
    val rowError: AlbumsError? = null,
    val error: AlbumsError? = null,
    val coversByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap(),
    val photoCountsByAlbumId: Map<String, Int> = emptyMap(),
)
