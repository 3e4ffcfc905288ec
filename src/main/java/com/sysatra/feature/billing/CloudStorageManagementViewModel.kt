/*
 * Drives a cloud storage management screen through one immutable state held in a StateFlow, which
 * every action replaces through update. refresh loads the storage detail and the per-album share
 * breakdown in parallel, then stores both or a load error. Releasing an album takes two steps:
 * requestRelease records the pending album, and confirmRelease consumes it, runs the release,
 * forces an entitlement refresh, reloads detail and albums, and sets a toast. clearToast resets
 * that toast.
 */
package com.sysatra.feature.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.CloudAlbumShareBreakdownItemDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipCatalog
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CloudStorageManagementViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val entitlementCache: BillingEntitlementCache,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CloudStorageUiState())
    val uiState: StateFlow<CloudStorageUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            runCatching {
                // coroutineScope ties the two fetches together: if either throws, the other is
                // cancelled and runCatching receives the exception.
                coroutineScope {
                    val detailDeferred = async { repository.fetchCloudStorageDetail() }
                    val albumsDeferred = async { repository.fetchCloudShareAlbumBreakdown() }
                    detailDeferred.await() to albumsDeferred.await()
                }
            }.onSuccess { (detail, albums) ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        detail = detail,
                        albums = albums.items,
                    )
                }
            }.onFailure {
                // Earlier detail and albums stay in the state on failure; only the loading flag
                // ends and the error is set.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = BillingError.Res(CloudStorageCopy.loadFailedRes()),
                    )
                }
            }
        }
    }

    fun requestRelease(album: CloudAlbumShareBreakdownItemDto) {
        _uiState.update { it.copy(pendingReleaseAlbum = album) }
    }

    fun dismissReleaseConfirm() {
        _uiState.update { it.copy(pendingReleaseAlbum = null) }
    }

    fun confirmRelease() {
        // Nothing happens unless an album is pending and no release is already in progress.
        val target = _uiState.value.pendingReleaseAlbum ?: return
        if (_uiState.value.isReleasing) return
        viewModelScope.launch {
            // Clearing pendingReleaseAlbum as the release starts dismisses the confirmation before
            // the network work begins.
            _uiState.update { it.copy(isReleasing = true, pendingReleaseAlbum = null) }
            runCatching {
                val dto = repository.releaseCloudSharePhotosForAlbum(target.albumId)
                // Steps run in order: release, then forced entitlement refresh, then parallel
                // reload. A throw at any step goes to onFailure, even after the release succeeded.
                entitlementCache.refresh(force = true)
                coroutineScope {
                    val detailDeferred = async { repository.fetchCloudStorageDetail() }
                    val albumsDeferred = async { repository.fetchCloudShareAlbumBreakdown() }
                    Triple(dto, detailDeferred.await(), albumsDeferred.await())
                }
            }.onSuccess { (dto, detail, albums) ->
                val freedStr = MembershipCatalog.formatBytes(dto.bytesFreed)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        detail = detail,
                        albums = albums.items,
                        isReleasing = false,
                        toast = BillingToast.Res(
                            R.string.cloudstorage_manage_release_done,
                            listOf(dto.releasedCount, freedStr),
                        ),
                    )
                }
            }.onFailure {
                // The list is not reloaded here, and the pending album was already cleared, so the
                // confirmation does not reappear.
                _uiState.update {
                    it.copy(
                        isReleasing = false,
                        toast = BillingToast.Res(CloudStorageCopy.releaseFailedRes()),
                    )
                }
            }
        }
    }

    /**
     * Sets the toast back to null so the state no longer carries it.
     */
    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }
}
