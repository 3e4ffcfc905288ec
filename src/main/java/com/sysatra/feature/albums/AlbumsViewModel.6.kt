package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsViewModel @Inject constructor(
    private val albumDao: AlbumDao,
    private val albumPhotoDao: AlbumPhotoDao,
    private val recommendationDao: AlbumRecommendationDao,
    private val analysisWorkStore: AlbumAnalysisWorkStore,
    private val recommendationStore: AlbumRecommendationStore,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    internal val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val lifecycleRecommendationService: AlbumLifecycleRecommendationService,
    internal val authTokenStore: AuthTokenStore,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(AlbumsUiState())
    val uiState: StateFlow<AlbumsUiState> = _uiState.asStateFlow()

    fun undoDismissRecommendation() {
        val undo = _uiState.value.dismissUndo ?: return
        // The list is updated at once from the held undo entry, before the store restore finishes.
        // dismissUndo is cleared in the same update, so a second call returns early at the null
        // check.
        _uiState.update {
            it.copy(
                dismissUndo = null,
                recommendations = AlbumAIRecommendationHomeLogic.recommendationsAfterUndo(it.recommendations, undo.reco)
            )
        }
        viewModelScope.launch {
            recommendationStore.restore(undo.reco.stableKey)
            // The store is read again only after the restore, and its list replaces the one shown
            // above.
            val restored = recommendationStore.homeRecommendations()
            _uiState.update { it.copy(recommendations = restored) }
        }
    }

    fun clearDismissUndo() = _uiState.update { it.copy(dismissUndo = null) }

    fun clearToast() = _uiState.update { it.copy(toast = null) }

    fun showToast(toast: AlbumsToast) = _uiState.update { it.copy(toast = toast) }

    fun dismissAlbumAiSuggestions(albumId: String, dismissProfile: Boolean) {
        viewModelScope.launch {
            lifecycleRecommendationService.dismissActiveAiBatch(
                albumId = albumId,
                userId = authTokenStore.getUserId() ?: "",
                dismissProfile = dismissProfile,
            )
            // The batch is dismissed first, then the snapshot is invalidated and recomputed. Only
            // lifecycleCounts is taken from the new snapshot.
            derivedSnapshotStore.invalidate()
            val snap = derivedSnapshotStore.recompute(
                displayAlbums = _uiState.value.displayAlbums,
                userId = authTokenStore.getUserId(),
                localRecommendationsOnly = true,
            )
            _uiState.update { current -> current.copy(lifecycleCounts = snap.lifecycleCounts) }
        }
    }

    fun markAllSharedAlbumsSeen() {
        viewModelScope.launch {
            val current = _uiState.value
            // Ids shown in the UI and ids known to the store are merged without duplicates. With
            // no ids, nothing is marked and the state is left unchanged.
            val ids = (current.sharedAlbumIds + sharedUnseenStore.registeredAlbumIds()).distinct()
            if (ids.isEmpty()) return@launch
            sharedUnseenStore.markAllSeen(ids)
            // Unseen counts are replaced by a map holding only the marked albums, each at zero.
            _uiState.update { state ->
                state.copy(sharedAlbumUnseenCounts = ids.associateWith { 0 })
            }
        }
    }

}
