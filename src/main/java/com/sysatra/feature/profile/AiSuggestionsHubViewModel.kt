/*
 * Backs the AI suggestions hub screen with one UI state flow. refresh loads up to 12 home
 * recommendations and builds rows for archived AI suggestion batches. The notify switch mirrors a
 * profile preference. Dismissing a recommendation or restoring a batch writes to its store and
 * then calls refresh, so the screen reloads from stored data. Each action launches in
 * viewModelScope, and notifyEnabled is written only through the preference store and read back by
 * the collector started in init.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.albums.AIAlbumRecommendation
import com.sysatra.feature.albums.AlbumLifecycleBatchStore
import com.sysatra.feature.albums.AlbumRecommendationStore
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore
import com.sysatra.feature.albums.RecommendationDismissReason
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AiSuggestionsHubViewModel @Inject constructor(
    private val recommendationStore: AlbumRecommendationStore,
    private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val authTokenStore: AuthTokenStore,
    private val profilePreferences: ProfilePreferencesStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AiSuggestionsHubUiState())
    val uiState: StateFlow<AiSuggestionsHubUiState> = _uiState.asStateFlow()

    init {
        // 主开关只读派生自 [ProfilePreferencesStore.aiCollectionNotifyEnabledFlow]。
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime, so a change made through setNotifyEnabled
            // reaches the UI only when the preference flow emits it.
            profilePreferences.aiCollectionNotifyEnabledFlow.collect { enabled ->
                _uiState.update { it.copy(notifyEnabled = enabled) }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // isLoading is cleared in the same update that publishes both results, so
            // recommendations and in-album rows appear together.
            _uiState.update { it.copy(isLoading = true) }
            val recs = recommendationStore.homeRecommendations(limit = 12)
            val inAlbum = loadInAlbumRows()
            _uiState.update { it.copy(isLoading = false, recommendations = recs, inAlbumRows = inAlbum) }
        }
    }

    fun setNotifyEnabled(enabled: Boolean) {
        viewModelScope.launch {
            profilePreferences.setAiCollectionNotifyEnabled(enabled)
        }
    }

    fun dismissRecommendation(reco: AIAlbumRecommendation, dismissProfile: Boolean) {
        viewModelScope.launch {
            recommendationStore.dismiss(
                reco.stableKey,
                if (dismissProfile) RecommendationDismissReason.Profile
                else RecommendationDismissReason.ThisTime,
            )
            // Called in the same coroutine, so the reload starts only after the dismiss has been
            // written.
            refresh()
        }
    }

    fun restoreInAlbumBatch(batchId: String) {
        viewModelScope.launch {
            lifecycleBatchStore.restoreAiBatch(batchId)
            refresh()
        }
    }

    /**
     * Joins archived AI suggestion batches with cached album titles and family ids, and an album
     * missing from the snapshot gives a null title and familyId instead of dropping the row.
     */
    private suspend fun loadInAlbumRows(): List<AiHubInAlbumRow> {
        val albums = derivedSnapshotStore.cachedAlbums()
        val titleByAlbum = albums.associate { it.id to it.title }
        val familyByAlbum = albums.associate { it.id to it.familyId }
        // Union of the membership store's album ids and the snapshot's ids, so batches for albums
        // not yet in the cached snapshot can still match.
        val knownAlbums = membershipStore.allAlbumIds() + albums.map { it.id }.toSet()
        // A null, empty or blank user id becomes null, so "" and "  " both pass null to the batch
        // query.
        val userId = authTokenStore.getUserId().orEmpty().takeIf { it.isNotBlank() }
        val batches = lifecycleBatchStore.hubArchivedAiSuggestionBatches(knownAlbums, userId)
        return batches.map { b ->
            val n = lifecycleBatchStore.decodeLocalIds(b).size
            AiHubInAlbumRow(
                batchId = b.batchId,
                albumId = b.albumId,
                familyId = familyByAlbum[b.albumId],
                albumTitle = titleByAlbum[b.albumId]?.takeIf { it.isNotBlank() },
                photoCount = n,
                createdAtMillis = b.createdAtMillis,
            )
        }
    }
}
