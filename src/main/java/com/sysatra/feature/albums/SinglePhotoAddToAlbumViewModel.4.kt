package com.sysatra.feature.albums

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar
import com.sysatra.feature.shared.AlbumNewAlbumCreationPolicy
import com.sysatra.feature.shared.AlbumSyncService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Handles adding one photo to albums, including creating a new album seeded with that photo.
 */
class SinglePhotoAddToAlbumViewModel(
    private val repository: SysaTraRepository,
    private val albumSyncService: AlbumSyncService,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val fingerprintRegistrar: AlbumMembershipFingerprintRegistrar,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SinglePhotoAddToAlbumUiState())
    private var pendingJob: Job? = null
    private var photoLocalId: String? = null
    private var fingerprintId: String? = null

    fun createAlbumAndAdd(title: String) {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        // No new create starts while the current addState does not allow a pending action.
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(_uiState.value.addState)) return
        viewModelScope.launch {
            _uiState.update { it.copy(loadError = null) }
            try {
                val representativeLocalId = photoLocalId
                // True only when a non-blank local id is itself in the set the sync returns for
                // it. A null or blank id counts as not in an album.
                val representativeAlreadyInAlbum =
                    !representativeLocalId.isNullOrBlank() &&
                        fingerprintSync.videoLocalIds(listOf(representativeLocalId)).contains(representativeLocalId)
                val shouldRegisterBeforeSeed = fingerprintRegistrar.shouldRegisterBeforeCreateAlbumSeed()
                val serverSeedFingerprintId = AlbumNewAlbumCreationPolicy.serverSeedForRepresentative(
                    representativeAlreadyInAlbum = representativeAlreadyInAlbum,
                    existingFingerprintId = fingerprintId,
                    shouldRegisterBeforeSeed = shouldRegisterBeforeSeed,
                )
                val blockMissingFingerprintCreate =
                    AlbumNewAlbumCreationPolicy.shouldBlockRepresentativeForMissingPhotoFingerprint(
                        online = networkMonitor.currentIsOnline(),
                        representativeAlreadyInAlbum = representativeAlreadyInAlbum,
                        serverSeedFingerprintId = serverSeedFingerprintId,
                        shouldRegisterBeforeSeed = shouldRegisterBeforeSeed,
                    )
                // Stops before any album is created: only the error is set, and addState keeps its
                // value.
                if (blockMissingFingerprintCreate) {
                    _uiState.update {
                        it.copy(
                            loadError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createRequiresSyncRes()),
                        )
                    }
                    return@launch
                }
                val resolvedSeedFingerprintId = fingerprintRegistrar.resolveCreateAlbumSeedFingerprintId(
                    fingerprintId = serverSeedFingerprintId,
                    photoLocalId = representativeLocalId,
                )
                // A blank result never overwrites the cached fingerprintId, so a known id survives
                // a failed resolve.
                if (!resolvedSeedFingerprintId.isNullOrBlank() && resolvedSeedFingerprintId != fingerprintId) {
                    fingerprintId = resolvedSeedFingerprintId
                }
                // Person tags are asked for only when both ids exist. Otherwise the album is
                // created with null tags.
                val personTags = if (!resolvedSeedFingerprintId.isNullOrBlank() && !representativeLocalId.isNullOrBlank()) {
                    albumSyncService.personTagsForNewAlbum(
                        photoLocalIds = listOf(representativeLocalId),
                        fingerprintIds = listOf(resolvedSeedFingerprintId),
                    )
                } else {
                    null
                }
                val album = repository.createMyAlbum(
                    name = trimmed,
                    visibility = "private",
                    representativeFingerprintId = resolvedSeedFingerprintId,
                    personTags = personTags,
                )
                if (!representativeLocalId.isNullOrBlank()) {
                    val fingerprint = resolvedSeedFingerprintId
                    // With no fingerprint, the add goes through the local queue with runSync =
                    // true. With one, it is recorded directly against the new album.
                    if (fingerprint.isNullOrBlank()) {
                        albumSyncService.enqueueLocalAddWithResult(
                            albumId = album.id,
                            photoLocalIds = listOf(representativeLocalId),
                            runSync = true,
                        )
                    } else {
                        recordOnlineAddLocally(album.id, representativeLocalId, fingerprint)
                    }
                    recommendationStateStore.markInAlbum(representativeLocalId, album.id)
                }
                // The new album goes first, and any entry with the same id is dropped, so a
                // repeated id never appears twice.
                val merged = listOf(album) + _uiState.value.allAlbums.filterNot { a -> a.id == album.id }
                val alreadyInAlbumIds = _uiState.value.alreadyInAlbumIds + album.id
                val canRemoveByAlbumId = _uiState.value.canRemoveByAlbumId + (album.id to true)
                _uiState.update {
                    it.copy(
                        allAlbums = merged,
                        canRemoveByAlbumId = canRemoveByAlbumId,
                    ).withDerived(alreadyInAlbumIds, SinglePhotoAddState.JustSucceeded(album.id))
                }
                // JustSucceeded stays visible for 400 ms before the state returns to Idle.
                delay(400)
                _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
            } catch (e: ApiException) {
                Log.w("SinglePhotoAddAlbum", "createAlbumAndAdd failed", e)
                _uiState.update {
                    it.copy(
                        loadError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createFailedRes()),
                    )
                }
            } catch (e: Exception) {
                Log.w("SinglePhotoAddAlbum", "createAlbumAndAdd failed", e)
                _uiState.update {
                    it.copy(
                        loadError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createFailedRes()),
                    )
                }
            }
        }
    }

    override fun onCleared() {
        pendingJob?.cancel()
        super.onCleared()
    }

    /**
     * resetState = false cancels the job but leaves addState as it is, for callers that set their
     * own next state.
     */
    private fun cancelPending(resetState: Boolean) {
        pendingJob?.cancel()
        pendingJob = null
        if (resetState) {
            _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
        }
    }

}
