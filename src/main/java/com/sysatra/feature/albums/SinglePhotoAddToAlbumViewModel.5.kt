package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumSyncService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SinglePhotoAddToAlbumViewModel(
    private val repository: SysaTraRepository,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val albumSyncService: AlbumSyncService,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {
    private var fingerprintId: String? = null
    private var photoLocalId: String? = null
    private val _uiState = MutableStateFlow(SinglePhotoAddToAlbumUiState())

    // Commits the current photo to the album: marks the album as committing, then adds the
    // photo online or through the local sync queue and reports the outcome.
    private suspend fun commitAdd(albumId: String) {
        // Copied into locals so the rest of the method works on one stable pair even if the fields
        // change while suspended, and so the blank checks below can smart-cast them to String.
        val fingerprintId = this.fingerprintId
        val photoLocalId = this.photoLocalId
        // Clearing lastError and holdReason keeps messages from an earlier attempt off the
        // committing state.
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Committing(albumId),
                lastError = null,
                holdReason = null,
            )
        }
        try {
            // Offline with a local photo: queue the add and finish right away.
            if (!networkMonitor.currentIsOnline() && !photoLocalId.isNullOrBlank()) {
                val result = albumSyncService.enqueueLocalAddWithResult(
                    albumId,
                    listOf(photoLocalId),
                    triggerSync = true,
                )
                if (result.added > 0) {
                    recommendationStateStore.markInAlbum(photoLocalId, albumId)
                }
                finishAddSuccess(albumId, result)
                return
            }
            // With a fingerprint the add goes online. With neither a fingerprint nor a local id it
            // fails as unconfirmed. With only a local id it goes to the sync queue.
            if (!fingerprintId.isNullOrBlank() || photoLocalId.isNullOrBlank()) {
                if (fingerprintId.isNullOrBlank()) {
                    finishAddFailure(albumId, AlbumsError.Res(AlbumAddPhotosCopy.unconfirmedRes()))
                    return
                }
            } else {
                // No server fingerprint yet: only the local queue can take the photo.
                val result = albumSyncService.enqueueLocalAddWithResult(
                    albumId,
                    listOf(photoLocalId),
                    triggerSync = true,
                )
                finishAddSuccess(albumId, result)
                return
            }
            // An album missing from the loaded list is added through addPhotosToAlbum, not by
            // contributing.
            val dto = _uiState.value.allAlbums.firstOrNull { it.id == albumId }
            if (dto != null && dto.addsViaContribute()) {
                repository.contributePhotosToAlbum(albumId, listOf(fingerprintId))
            } else {
                repository.addPhotosToAlbum(albumId, listOf(fingerprintId))
            }
            recordOnlineAddLocally(albumId, photoLocalId, fingerprintId)
            photoLocalId?.let { recommendationStateStore.markInAlbum(it, albumId) }
            holdSucceeded(albumId)
        } catch (e: ApiException) {
            // Only a non-blank local id without an unauthorized response falls back to the queue.
            // Otherwise sharing-access handling gets first say, and the generic failure shows only
            // if it declines.
            if (photoLocalId.isNullOrBlank() || e.isUnauthorized) {
                if (!handleSharingAccessFailure(albumId, e)) {
                    finishAddFailure(albumId, AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()))
                }
                return
            }
            // Server rejected the add: fall back to the local sync queue.
            val result = albumSyncService.enqueueLocalAddWithResult(
                albumId,
                listOf(photoLocalId),
                triggerSync = true,
            )
            if (result.added > 0) {
                recommendationStateStore.markInAlbum(photoLocalId, albumId)
            }
            finishAddSuccess(albumId, result)
        } catch (e: Exception) {
            finishAddFailure(albumId, AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()))
        }
    }
}
