package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    internal val coverStore: AlbumCoverStore,
    internal val detailSnapshotStore: AlbumDetailSnapshotStore,
    internal val authTokenStore: AuthTokenStore,
    internal val rollingAlbumIdStore: RollingAlbumIdStore,
    internal val albumPinnedStore: AlbumPinnedStore,
    private val hidePhotosAndDeleteService: AlbumHidePhotosAndDeleteService,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(AlbumsUiState())

    fun hidePhotosAndDeleteAlbum(album: AlbumDto) {
        viewModelScope.launch {
            if (!canHidePhotosAndDeleteAlbum(album)) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
                return@launch
            }
            // A blank familyId counts as absent and falls back to the active family and user.
            var familyScope = album.familyId?.takeIf { it.isNotBlank() }
            if (familyScope == null) {
                // Album has no family of its own: resolve the scope from the active family and user.
                val activeFamilyId = authTokenStore.getFamily()?.id
                val userId = authTokenStore.getUserId()
                familyScope = AlbumPendingCreateScope.resolve(activeFamilyId, userId)
            }
            // No scope could be resolved, so the service is never called.
            if (familyScope == null) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
                return@launch
            }
            // Pin removal, cover invalidation and refresh run only after perform returns. If it
            // throws, they are skipped and the album's local state is left as it was.
            try {
                hidePhotosAndDeleteService.perform(album, familyScope)
                albumPinnedStore.unpin(album.id)
                coverStore.invalidate()
                refresh()
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.doneRes())) }
            } catch (_: AlbumHidePhotosAndDeleteException) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
            } catch (_: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
            }
        }
    }

    fun storedRollingAlbumId(): String? = rollingAlbumIdStore.cachedRollingAlbumId()

    /** Saves a detail snapshot of [album], then navigates to it. */
    fun openAlbumDetail(album: AlbumDto, navigate: (AlbumDto) -> Unit) {
        viewModelScope.launch {
            // navigate runs only after save returns, and is skipped if save throws.
            detailSnapshotStore.save(album)
            navigate(album)
        }
    }
}
