package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SinglePhotoAddToAlbumViewModel : ViewModel() {

    private var fingerprintId: String? = null
    private var pendingJob: Job? = null
    private var photoLocalId: String? = null
    private val _uiState: MutableStateFlow<SinglePhotoAddToAlbumUiState> =
        MutableStateFlow(SinglePhotoAddToAlbumUiState())

    /** Shows an undo window for adding the photo to [albumId] and commits the add once it runs out. */
    fun startPending(albumId: String) {
        val state = _uiState.value
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(state.addState)) return
        if (state.removingAlbumId != null) return
        // An album id that is not among the addable albums is ignored.
        val album = state.addableAlbums.find { it.id == albumId } ?: return
        val fingerprint = fingerprintId
        val localId = photoLocalId
        // The photo has to be identifiable by at least one of the two ids.
        if (fingerprint.isNullOrBlank() && localId.isNullOrBlank()) {
            _uiState.update {
                it.copy(error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.indexRequiredRes()))
            }
            return
        }
        // Only one add timer runs at a time, so a new album choice replaces the earlier pending
        // add.
        pendingJob?.cancel()
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.PendingUndo(album.id, album.title),
                error = null,
                successMessage = null,
                notice = null,
            )
        }
        pendingJob = viewModelScope.launch {
            // The undo window lasts 1.5 seconds. Cancelling pendingJob within it keeps the add
            // from being committed.
            delay(1500L)
            val addState = _uiState.value.addState
            // Commit only if the pending add was neither undone nor replaced meanwhile.
            if (addState is SinglePhotoAddState.PendingUndo && addState.albumId == album.id) {
                commitAdd(album.id)
            }
        }
    }

    fun undoPending() {
        pendingJob?.cancel()
        pendingJob = null
        _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
    }

    fun onSheetDismissed() {
        cancelPending(resetState = true)
    }

    fun markMembershipRemoved(albumId: String) {
        // Removing an id that is not in the set leaves the set unchanged, but addState still
        // resets to Idle.
        val alreadyIn = _uiState.value.alreadyInAlbumIds - albumId
        _uiState.update {
            it.withDerived(
                alreadyInAlbumIds = alreadyIn,
                addState = SinglePhotoAddState.Idle,
            )
        }
    }

    /** Removes the photo from [albumId]; the membership is dropped locally after the server call succeeds. */
    fun removeMembership(albumId: String) {
        val state = _uiState.value
        if (state.removingAlbumId != null) return
        if (state.canRemoveByAlbumId[albumId] != true) return
        val album = state.allAlbums.find { it.id == albumId } ?: return
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(state.addState)) {
            undoPending() // cancel the pending add before removing
        }
        viewModelScope.launch {
            // While removingAlbumId is set, both a second removal and startPending are ignored.
            _uiState.update {
                it.copy(removingAlbumId = albumId, successMessage = null, notice = null, error = null)
            }
            try {
                commitRemove(album)
                markMembershipRemoved(albumId)
            } catch (e: ApiException) {
                // When this returns true, the generic removal failure is skipped.
                val challenged = handleSharingAccessFailure(albumId, e)
                if (!challenged) finishRemoveFailure(albumId)
            } catch (e: Exception) {
                finishRemoveFailure(albumId)
            } finally {
                // This runs on success, failure and cancellation, so removingAlbumId never stays
                // set after the call ends.
                _uiState.update { it.copy(removingAlbumId = null) }
            }
        }
    }
}
