/*
 * Read-only state for the shared albums screen, combining the current route, the album list with
 * per-album unseen counts, the inbox request lists, and the error or toast to show.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.SharedAlbumListItemDto

/**
 * Defaults describe the first render: the list route, loading set to true, and every collection
 * empty.
 */
data class SharedAlbumsUiState(
    val route: SharedAlbumRoute = SharedAlbumRoute.List,
    val isLoading: Boolean = true,
    val albums: List<SharedAlbumListItemDto> = emptyList(),
    val unseenCountsByAlbum: Map<String, Int> = emptyMap(),
    val currentUserId: String? = null,
    val inboxPending: List<com.sysatra.core.model.OriginalRequestDto> = emptyList(),
    val inboxHistory: List<com.sysatra.core.model.OriginalRequestDto> = emptyList(),
    val inboxSent: List<com.sysatra.core.model.OriginalRequestDto> = emptyList(),
    val inboxSaveableRequestIds: Set<String> = emptySet(),
    val isInboxRefreshing: Boolean = false,
    val error: SharedError? = null,
    val toast: SharedToast? = null
)
