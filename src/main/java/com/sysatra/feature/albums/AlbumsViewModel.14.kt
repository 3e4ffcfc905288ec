package com.sysatra.feature.albums

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.widgetfeed.WidgetHomePin
import com.sysatra.core.widgetfeed.WidgetHomePinResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    app: Application,
    private val repo: MediaRepository,
    private val authTokenStore: AuthTokenStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val tombstoneStore: AlbumDeletionTombstoneStore,
    private val thumbnailCache: MediaThumbnailCache,
    private val myAlbumStore: MyAlbumStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService,
    private val widgetFeedDiagnostics: WidgetFeedDiagnostics,
) : ViewModel() {
    private val widgetHomePin = WidgetHomePin.forApplication(app)

    private val _uiState = MutableStateFlow(AlbumsUiState())

    /**
     * Local-only albums not yet committed to the server, passed through the
     * owned rolling album projection.
     */
    private suspend fun loadOfflineOnlyAlbums(): List<AlbumDto> {
        // A missing family or user is passed on as null rather than stopping the load.
        val familyId = authTokenStore.getFamily()?.id
        val userId = authTokenStore.getUserId()
        val pending = pendingCreateStore
            .pendingCreatesForDisplay(familyId, userId)
            .map { pendingCreateStore.asAlbumDto(it) }
        return projectOwnedRolling(pending, familyId)
    }

    /**
     * Collapses the owned rolling albums in [remote], adopts the server rolling
     * album id when the collapse picked one, and adds the local rolling album
     * shell if it is missing.
     */
    private suspend fun projectOwnedRolling(
        remote: List<AlbumDto>,
        familyId: String?,
    ): List<AlbumDto> {
        val canonicalId = rollingAlbumIdStore.cachedRollingAlbumId()
        val collapsed = RollingAlbum.collapseOwnedRolling(remote, canonicalId)
        collapsed.adoptedId?.let { rollingAlbumEnsureService.adoptServerRollingId(it) }
        // Read the id again instead of reusing canonicalId, so the shell merge uses the id as it
        // stands after the adopt step above.
        return RollingAlbum.mergeLocalShellIfAbsent(
            collapsed.albums,
            rollingAlbumIdStore.cachedRollingAlbumId(),
            familyId,
        )
    }

    /**
     * Asks the system launcher to pin a widget pointing at [album], if the album
     * may carry the feed widget, and shows a toast with the outcome.
     */
    fun addAlbumWidgetToHome(album: AlbumDto) {
        val canPin = RollingAlbum.canPinFeedWidget(album, rollingAlbumIdStore.cachedRollingAlbumId())
        // An album that may not carry the feed widget is ignored without any toast.
        if (!canPin) return
        val result = widgetHomePin.request(album.id)
        val toast = when (result) {
            WidgetHomePinResult.Requested ->
                AlbumsToast.Res(RollingAlbumCopy.addToHomeRequestedRes())
            WidgetHomePinResult.Unsupported ->
                AlbumsToast.Res(RollingAlbumCopy.addToHomeUnsupportedRes())
        }
        _uiState.update { it.copy(toastMessage = toast) }
    }

    fun deleteAlbum(album: AlbumDto) {
        viewModelScope.launch {
            // Draft strip albums are only deleted locally: no server call and no tombstone, and
            // their photo count entry is dropped here too.
            if (album.id in AlbumCard.STRIP_DRAFT_ALBUM_IDS) {
                myAlbumStore.delete(album.id)
                _uiState.update {
                    it.copy(
                        albums = it.albums.filterNot { a -> a.id == album.id },
                        photoCounts = it.photoCounts - album.id,
                        toastMessage = AlbumsToast.Res(R.string.albums_toast_delete_success),
                    )
                }
                return@launch
            }
            // This runs before the server delete and whatever its result, so a pending local
            // create is dropped even when the delete call fails.
            pendingCreateStore.removeByLocalId(album.id)
            repo.deleteAlbum(album.id)
                .onSuccess {
                    // Record a tombstone before removing the album from the UI state
                    // so a refresh running meanwhile does not bring it back.
                    val familyId = authTokenStore.getFamily()?.id
                    // Without a family id no tombstone is written, but the album is still removed
                    // from the UI state.
                    if (familyId != null) {
                        tombstoneStore.add(
                            familyId,
                            album.id,
                            System.currentTimeMillis() + TombstoneTtl.DEFAULT_MS,
                        )
                    }
                    // Evict thumbnails for every media item that belonged to this album.
                    val mediaIds = buildMap {
                        album.coverMediaId?.let { put(it, Unit) }
                        // Only previews already loaded into the current state are covered, and an
                        // album with no preview entry adds nothing.
                        for (photo in _uiState.value.albumPhotoPreviews[album.id].orEmpty()) {
                            put(photo.id, Unit)
                        }
                    }.keys
                    thumbnailCache.invalidateAll(mediaIds)
                    _uiState.update {
                        it.copy(
                            albums = it.albums.filterNot { a -> a.id == album.id },
                            toastMessage = AlbumsToast.Res(R.string.albums_toast_delete_success),
                        )
                    }
                }
                .onFailure { throwable ->
                    // A role-based refusal gets its own toast instead of the generic failure.
                    val toast = when (throwable) {
                        is RoleForbiddenException -> AlbumsToast.Res(R.string.albums_err_forbidden)
                        else -> AlbumsToast.Res(R.string.albums_toast_delete_failed)
                    }
                    widgetFeedDiagnostics.reportAlbumsFetchError()
                    _uiState.update { it.copy(error = "delete", toastMessage = toast) }
                }
        }
    }

}
