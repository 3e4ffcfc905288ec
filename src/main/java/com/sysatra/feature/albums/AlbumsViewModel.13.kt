package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AlbumsViewModel(
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val albumListCacheStore: AlbumListCacheStore,
    private val authTokenStore: AuthTokenStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    /**
     * Puts pending local creates in front of the remote list and hides remote
     * albums that are pending deletion or already shown as a pending create.
     */
    private suspend fun mergeOfflinePendingAlbums(
        remote: List<AlbumDto>,
        familyId: String?,
        userId: String? = null,
    ): List<AlbumDto> {
        val pendingCreates = pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
        // Without a family there are no pending-delete ids to look up, so with no pending creates
        // the remote list only needs projecting.
        if (pendingCreates.isEmpty() && familyId.isNullOrBlank()) {
            return projectOwnedRolling(remote, familyId)
        }
        // Pending deletes are tracked per family, so a blank family hides nothing.
        val pendingDeleteIds =
            if (familyId.isNullOrBlank()) emptySet() else pendingDeleteStore.pendingDeleteIds(familyId)
        val pendingCreateIds = pendingCreates.map { it.localAlbumId }.toSet()
        val remoteWithoutPending = remote.filter { album ->
            album.id !in pendingDeleteIds && album.id !in pendingCreateIds
        }
        // Pending creates go first, and a remote album with a pending create's id is dropped so it
        // appears only once.
        val merged = pendingCreates.map { pendingCreateStore.asAlbumDto(it) } + remoteWithoutPending
        return projectOwnedRolling(merged, familyId)
    }

    // The list cache is keyed by user when known, otherwise by family.
    private fun albumListCacheBucket(userId: String?, familyId: String?): String? =
        userId?.takeIf { it.isNotBlank() } ?: familyId?.takeIf { it.isNotBlank() }

    private suspend fun paintAlbumListCache(): Boolean {
        val familyId = authTokenStore.getFamily()?.id
        val userId = authTokenStore.getUserId()
        // Null when both ids are blank.
        val bucket = albumListCacheBucket(userId, familyId)
        val cached = albumListCacheStore.load(bucket)
        val merged = mergeOfflinePendingAlbums(cached, familyId, userId)
        // An empty merge paints nothing and leaves the UI state untouched, returning false.
        if (merged.isEmpty()) return false
        rememberPersistedCovers(albumListCacheStore.loadCovers(bucket))
        val totalPhotoCount = AlbumsHomeCounts.totalPhotoCount(merged) { derivedSnapshotStore.groupCount(it) }
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                albums = merged,
                error = null,
                homeContentPhase = AlbumsHomeContentPhase.Ready,
                totalPhotoCount = totalPhotoCount,
            )
        }
        return true
    }

    private suspend fun albumsAfterListFailure(): List<AlbumDto> {
        val displayAlbums = _uiState.value.displayAlbums
        // Albums already on screen are kept after a failed list load. The offline-only list is
        // used only when nothing is shown.
        return if (displayAlbums.isNotEmpty()) displayAlbums else loadOfflineOnlyAlbums()
    }
}
