package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.network.ApiException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsViewModel @Inject constructor(
    private val albumRepository: AlbumRepository,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val albumPinnedStore: AlbumPinnedStore,
    private val systemAlbumImportService: SystemAlbumImportService,
    private val imageCacheCredentials: ImageCacheCredentials,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    private var layoutSnapshot: AlbumListLayoutSnapshot? = null
    private var indexingAlbumsSnapshot: Map<String, AlbumDto> = emptyMap()

    fun importSystemAlbums(
        selected: List<SystemMediaAlbumSummary>,
        onImported: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            // Set before any import so the flag spans the whole batch; the finally block clears it
            // on every exit path.
            _uiState.update { it.copy(isImporting = true) }
            try {
                var lastCreated: AlbumDto? = null
                var totalNeedsIndexing = 0
                // Albums import one at a time. An exception stops the remaining ones, and those
                // already imported stay imported.
                for (summary in selected) {
                    val result = systemAlbumImportService.importAlbum(summary)
                    totalNeedsIndexing += result.needsIndexing
                    // Only the last non-null album is kept. With three selected and the third
                    // yielding none, the second goes to onImported.
                    result.album?.let { lastCreated = it }
                }
                // Refresh runs before the callback so the list already holds the new album. An
                // empty selection still refreshes and skips the callback.
                refresh()
                lastCreated?.let(onImported)
                // Counts add up across albums, e.g. 2 + 0 + 3 = 5. Any nonzero total shows a
                // single toast.
                if (totalNeedsIndexing > 0) {
                    _uiState.update {
                        it.copy(
                            toastMessage = AlbumsToast.Res(R.string.albums_partial_unscanned),
                        )
                    }
                }
            } catch (e: ApiException) {
                // An ApiException thrown by refresh also lands here, not only one from an import.
                _uiState.update {
                    it.copy(toastMessage = AlbumsToast.Res(R.string.albums_load_failed))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(toastMessage = AlbumsToast.Res(R.string.albums_import_failed))
                }
            } finally {
                _uiState.update { it.copy(isImporting = false) }
            }
        }
    }

    /** Fills in a missing [AlbumDto.canContribute] from the stored album detail snapshot, when there is one. */
    private suspend fun enrichAlbumFromSnapshot(album: AlbumDto): AlbumDto {
        if (album.canContribute != null) return album
        val snap = detailSnapshotStore.load(album.id) ?: return album
        // A snapshot whose own value is null falls back to effectiveCanContribute.
        return album.copy(
            canContribute = snap.canContribute ?: effectiveCanContribute(album),
        )
    }

    fun canDeleteAlbum(album: AlbumDto): Boolean =
        RollingAlbum.canDeleteOnDevice(album, rollingAlbumIdStore.cachedRollingAlbumId())

    fun canHidePhotosAndDeleteAlbum(album: AlbumDto): Boolean =
        AlbumDetailMenuPolicy.canHidePhotosAndDeleteAlbum(album, rollingAlbumIdStore.cachedRollingAlbumId())

    fun isAlbumPinned(albumId: String): Boolean = albumPinnedStore.isPinned(albumId)

    fun canPinMoreAlbums(): Boolean = albumPinnedStore.canPinMore()

    /** Toggles the album's pin and shows a toast for the outcome. */
    fun toggleAlbumPin(album: AlbumDto) {
        viewModelScope.launch {
            when (albumPinnedStore.togglePin(album.id)) {
                AlbumPinnedStore.PinResult.Pinned ->
                    _uiState.update {
                        it.copy(toastMessage = AlbumsToast.Res(AlbumPinnedCopy.toastPinnedRes()))
                    }
                AlbumPinnedStore.PinResult.Unpinned ->
                    _uiState.update {
                        it.copy(toastMessage = AlbumsToast.Res(AlbumPinnedCopy.toastUnpinnedRes()))
                    }
                AlbumPinnedStore.PinResult.LimitReached ->
                    _uiState.update {
                        it.copy(toastMessage = AlbumsToast.Res(AlbumPinnedCopy.toastLimitRes()))
                    }
                // This result shows no toast.
                AlbumPinnedStore.PinResult.AlreadyPinned -> Unit
            }
        }
    }

}
