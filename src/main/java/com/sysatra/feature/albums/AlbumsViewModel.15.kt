package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val repository: SysaTraRepository,
    private val coverStore: AlbumCoverStore,
    private val networkMonitor: NetworkMonitor,
    private val localWipe: SharedAlbumLocalWipe,
    private val database: SysaTraDatabase,
    private val albumPinnedStore: AlbumPinnedStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())


    fun leaveSharedAlbum(album: AlbumDto) {
        viewModelScope.launch {
            // Offline leaves are refused up front with a toast instead of attempting the request.
            if (!networkMonitor.currentIsOnline()) {
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(AlbumLeaveSharedCopy.offlineErrorRes()),
                    )
                }
                return@launch
            }
            try {
                // The server leave runs first; if it throws, the local wipe, unpin and cover
                // invalidation below are skipped, so the album stays on the device.
                repository.leaveSharedAlbum(album.id)
                localWipe.purgeParticipantRemoved(album.id, album.title)
                albumPinnedStore.unpin(album.id)
                coverStore.invalidate()
                // Refresh runs after the local purge so the reloaded list no longer shows the
                // album.
                refresh()
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(
                            AlbumLeaveSharedCopy.successToastRes(),
                            listOf(album.title),
                        ),
                    )
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.failedRes()))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.failedRes()))
                }
            }
        }
    }

    fun createAIAlbum(description: String, onCreated: (AlbumDto) -> Unit) {
        val trimmed = description.trim()
        // Blank or whitespace-only descriptions return without calling onCreated.
        if (trimmed.isEmpty()) {
            return
        }
        // Parsed with an empty label list; if parsing yields no rule, nothing is created and
        // onCreated never runs.
        val parsed = SmartAlbumRuleParser.parse(trimmed, emptyList())
        parsed?.rule?.let { rule -> createConfirmedSmartAlbum(trimmed, trimmed, rule, onCreated) }
    }

    fun parseSmartAlbumDescription(
        description: String,
        onResult: (SmartAlbumParseResult) -> Unit,
    ) {
        // onResult is not called if the scope is cancelled before parsing finishes.
        viewModelScope.launch {
            // Only visible clusters with an effective display name become labels; the rest are
            // dropped.
            val labels = database.personClusterDao()
                .getVisible()
                .mapNotNull { PersonDisplayName.effective(it.displayName) }
            onResult(SmartAlbumRuleParseCoordinator.parse(description, labels, database))
        }
    }

    fun estimateSmartAlbumMatches(
        rule: SmartAlbumRule,
        excludeAlbumId: String? = null,
        onResult: (SmartAlbumRuleMatchEstimate) -> Unit,
    ) {
        viewModelScope.launch {
            onResult(repository.estimateSmartAlbumRuleMatches(rule, excludeAlbumId = excludeAlbumId))
        }
    }
}
