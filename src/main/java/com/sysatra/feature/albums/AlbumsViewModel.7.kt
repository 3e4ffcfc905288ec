package com.sysatra.feature.albums

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsViewModel @Inject constructor(
    private val repository: AlbumRepository,
    private val systemMediaAlbumRepository: SystemMediaAlbumRepository,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val systemAlbumChangeDetector: SystemAlbumChangeDetector,
    private val authTokenStore: AuthTokenStore,
    private val processLifecycleOwner: ProcessLifecycleOwner,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    fun onAlbumsTabBecameActive() {
        viewModelScope.launch {
            val currentUserId = authTokenStore.getUserId()
            val albums = _uiState.value.displayAlbums.ifEmpty {
                // Without displayed albums only the shared unseen counts are refreshed.
                val sharedAlbumIds = _uiState.value.sharedAlbumIds
                // With no shared ids either, the state is left unchanged.
                if (sharedAlbumIds.isNotEmpty()) {
                    val counts = sharedUnseenStore.computeCountsForAlbums(
                        albumIds = sharedAlbumIds,
                        currentUserId = currentUserId,
                    )
                    _uiState.update { it.copy(sharedUnseenCounts = counts) }
                }
                return@launch
            }
            // Only albums passing tracksSharedUnseen are reconciled; the set drops duplicate ids.
            val activeSharedIds = albums.filter { it.tracksSharedUnseen() }.map { it.id }.toSet()
            sharedUnseenStore.reconcileActiveAlbums(
                albumIds = activeSharedIds,
            )
            val snapshot = derivedSnapshotStore.recompute(
                albums = albums,
                currentUserId = currentUserId,
                activityEnabled = true,
                refreshScope = AlbumsDerivedRefreshScope.LifecycleOnly,
            )
            _uiState.update { state ->
                state.copy(
                    sharedUnseenCounts = snapshot.sharedUnseenCounts.ifEmpty { state.sharedUnseenCounts },
                    lifecycleCounts = snapshot.lifecycleCounts,
                    version = snapshot.version,
                )
            }
        }
    }

    fun dismissSystemAlbumBanner() {
        viewModelScope.launch {
            val systemAlbums = systemMediaAlbumRepository.listUserAlbums()
            // The bucket list is read again at dismiss time, so albums added since the banner
            // appeared are dismissed too.
            systemAlbumChangeDetector.dismissFirstPrompt(systemAlbums.map { it.bucketId })
            _uiState.update {
                it.copy(systemAlbumBanner = SystemAlbumBannerState())
            }
        }
    }

    fun onSystemAlbumBannerImport() {
        // Import only hides the banner; unlike dismiss, nothing is recorded with the change
        // detector.
        _uiState.update {
            it.copy(systemAlbumBanner = SystemAlbumBannerState())
        }
    }

    /**
     * Reads the device albums once, so both checks and the counts use the same list.
     */
    private suspend fun computeSystemAlbumBanner(): SystemAlbumBannerState {
        val deviceAlbums = systemMediaAlbumRepository.listUserAlbums()
        val newAlbums = systemAlbumChangeDetector.detectNewAlbums(deviceAlbums)
        val newCount = newAlbums.size
        // New albums take precedence; the first prompt is only considered when none are detected.
        if (newCount > 0) {
            return SystemAlbumBannerState(visible = true, newAlbumCount = newCount)
        }
        val suppressForImportedSources = deviceAlbums.isNotEmpty()
        return if (
            systemAlbumChangeDetector.shouldShowFirstPrompt(
                suppressForImportedSources = suppressForImportedSources,
            )
        ) {
            // The first prompt counts every device album, not just new ones.
            SystemAlbumBannerState(visible = true, newAlbumCount = deviceAlbums.size)
        } else {
            SystemAlbumBannerState()
        }
    }
}
