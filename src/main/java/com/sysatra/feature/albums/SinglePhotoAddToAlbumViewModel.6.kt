package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.model.AlbumDetailAccessPolicy
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.EnqueueLocalAddResult
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SinglePhotoAddToAlbumViewModel(
    private val repository: SysaTraRepository,
    private val albumSyncService: AlbumSyncService,
    private val localWipe: SharedAlbumLocalWipe
) : ViewModel() {
    private val _uiState = MutableStateFlow(SinglePhotoAddToAlbumUiState())

    private var photoLocalId: String? = null
    private var fingerprintId: String? = null

    private suspend fun commitRemove(album: AlbumDto) {
        // Queue the local remove by the local photo id; zero means nothing was removed locally.
        val photoId = photoLocalId
        // A null or blank local id skips the queue and counts as zero applied.
        val applied = if (!photoId.isNullOrBlank()) albumSyncService.enqueueLocalRemove(album.id, listOf(photoId)) else 0
        val assumedContributorRemove = album.hasGrantBasedSharedAccess()
        val viaServerSync = AlbumDetailAccessPolicy.needsServerSync(
            albumType = album.visibility,
            assumedContributor = assumedContributorRemove,
        )
        val fp = fingerprintId
        // The server remove runs only when nothing was removed locally and a fingerprint is known.
        if (applied != 0 || fp.isNullOrBlank() || !AlbumDetailLoadPolicy.shouldCallServerPhotoRemove(viaServerSync)) {
            // Without a local remove or a server sync, a missing local id leaves nothing to remove.
            if (applied == 0 && !viaServerSync && photoId.isNullOrBlank()) {
                throw IllegalStateException("no local membership to remove")
            }
            return
        }
        val contributeRemove = album.effectiveCanContribute()
        // Both routes send the fingerprint id, never the local photo id.
        if (AlbumDetailSelectionActionLogic.usesContributeRemoveRoute(album, contributeRemove)) {
            repository.contributeRemovePhotosFromAlbum(album.id, listOf(fp))
        } else {
            repository.removePhotosFromAlbum(album.id, listOf(fp))
        }
    }

    private suspend fun finishAddSuccess(albumId: String, enqueueResult: EnqueueLocalAddResult) {
        // Nothing added and nothing failed, but some adds are still unconfirmed: report a failure
        // instead of the success hold.
        val allResolvableClientSide =
            enqueueResult.added == 0 &&
                enqueueResult.syncFailed == 0 &&
                enqueueResult.unconfirmed > 0
        // Example: added 0, syncFailed 0, unconfirmed 2 reports the unconfirmed failure, while
        // added 1 with unconfirmed 2 still takes the success hold.
        if (allResolvableClientSide) {
            finishAddFailure(albumId, AlbumsError.Res(AlbumAddPhotosCopy.unconfirmedRes()))
            return
        }
        holdSucceeded(albumId)
    }

    /**
     * Records an online add of the local photo as already synced, mapping it to its fingerprint id
     * when one is known.
     */
    private suspend fun recordOnlineAddLocally(
        albumId: String,
        localPhotoId: String?,
        fingerprintId: String?,
    ) {
        // A null or blank local id records nothing.
        val id = localPhotoId?.takeIf { it.isNotBlank() } ?: return
        albumSyncService.recordOnlineAddsAsSynced(
            albumId,
            listOf(id),
            fingerprintId?.takeIf { it.isNotBlank() }?.let { mapOf(id to it) } ?: emptyMap(),
        )
    }

    private suspend fun holdSucceeded(albumId: String) {
        // Brief success hold: show the "Added" state on the chosen cell for 400ms, then go idle.
        val hold = 400L
        // The album joins the membership before the hold, and the Idle update keeps it, so the
        // cell stays marked after the hold ends.
        val nextMembership = _uiState.value.alreadyInAlbumIds + albumId
        _uiState.update {
            it.withDerived(
                alreadyInAlbumIds = nextMembership,
                addState = SinglePhotoAddState.JustSucceeded(albumId),
            )
        }
        delay(hold)
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Idle,
            )
        }
    }

    private fun finishAddFailure(albumId: String, reason: AlbumsError) {
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Idle,
                selectedAlbumId = albumId,
                error = reason,
            )
        }
    }

    private fun finishRemoveFailure(albumId: String) {
        _uiState.update {
            it.copy(
                removingAlbumId = null,
                removeErrorAlbumId = albumId,
                removeError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.removeFailedRes()),
            )
        }
    }

    /**
     * When the failure maps to a sharing-access error, purges the album's local data and reports
     * the error's user message on this picker. Returns false when the failure is not a
     * sharing-access error.
     */
    private suspend fun handleSharingAccessFailure(albumId: String, e: ApiException): Boolean {
        // A failure that maps to no sharing-access error returns false here without touching local
        // data or state, leaving it to the caller.
        val error = SharingAccessError.map(e.code, e.message) ?: return false
        val albumTitle = _uiState.value.allAlbums.firstOrNull { it.id == albumId }?.title
        // The purge completes before the error reaches the state; albumTitle is null when the
        // album is not in allAlbums.
        localWipe.purge(albumId = albumId, error = error, albumTitle = albumTitle)
        finishAddFailure(albumId, AlbumsError.External(error.userMessage))
        return true
    }

    private companion object
}
