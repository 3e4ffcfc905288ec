/*
 * Moves an album import through scan, confirm, submit and done phases by publishing copies of one
 * AlbumImportUiState through a StateFlow. scanImportCandidates scans once on the Default
 * dispatcher and reaches Confirm with results or an error. The toggle methods edit the selection
 * through update. selectedFingerprintIds, beginSubmitting and markDone serve submission, and reset
 * clears the state and the one-scan guard.
 */
package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class AlbumImportViewModel @Inject constructor(
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumImportUiState())
    val uiState: StateFlow<AlbumImportUiState> = _uiState.asStateFlow()

    // The scan runs only once until reset() is called.
    private var scanStarted = false

    fun scanImportCandidates(
        albumId: String,
        rule: SmartAlbumRule,
        existingFingerprintIds: Set<String>,
    ) {
        // A second call, even with other arguments, is ignored until reset(). This also holds
        // after a failed scan, because the flag is not cleared on error.
        if (scanStarted) return
        scanStarted = true
        viewModelScope.launch {
            _uiState.update {
                it.copy(phase = AlbumImportPhase.Scanning, progress = 0f, error = null)
            }
            try {
                // The scan runs on Dispatchers.Default, and its result comes back to
                // viewModelScope's context before the state is updated.
                val result = withContext(Dispatchers.Default) {
                    SmartAlbumRuleCandidateBuilder.scanImportCandidates(
                        albumId = albumId,
                        rule = rule,
                        existingFingerprintIds = existingFingerprintIds,
                        database = database,
                        repository = repository,
                    )
                }
                _uiState.update { state ->
                    state.copy(
                        phase = AlbumImportPhase.Confirm,
                        progress = 1f,
                        scannedCount = result.scannedCount,
                        totalCount = result.scannedCount.coerceAtLeast(1),
                        candidates = result.candidates,
                        alreadyInAlbumCount = result.alreadyInAlbumCount,
                        error = if (result.candidates.isEmpty()) {
                            AlbumsError.Res(AlbumImportCopy.emptyScanRes())
                        } else {
                            null
                        },
                    )
                }
            } catch (_: Exception) {
                // Any exception ends in Confirm with the empty-scan error, while candidates and
                // counts keep the values they had before the scan.
                _uiState.update {
                    it.copy(
                        phase = AlbumImportPhase.Confirm,
                        error = AlbumsError.Res(AlbumImportCopy.emptyScanRes()),
                    )
                }
            }
        }
    }

    fun toggleImportCandidate(localId: String) {
        _uiState.update { state ->
            state.copy(
                candidates = state.candidates.map { candidate ->
                    if (candidate.localId == localId && !candidate.isAlreadyInAlbum) {
                        candidate.copy(isSelected = !candidate.isSelected)
                    } else {
                        candidate
                    }
                },
            )
        }
    }

    fun toggleSelectAllNewCandidates() {
        _uiState.update { state ->
            val allSelected = state.candidates
                .filter { !it.isAlreadyInAlbum }
                .all { it.isSelected }
            // If every new candidate is selected, all are cleared; otherwise all are selected.
            // With no new candidates, all() is true, target is false and nothing changes.
            val target = !allSelected
            state.copy(
                candidates = state.candidates.map { candidate ->
                    if (!candidate.isAlreadyInAlbum) {
                        candidate.copy(isSelected = target)
                    } else {
                        candidate
                    }
                },
            )
        }
    }

    fun selectedFingerprintIds(): List<String> =
        _uiState.value.candidates
            .filter { it.isSelected && !it.isAlreadyInAlbum }
            .mapNotNull { candidate -> candidate.fingerprintId?.takeIf { it.isNotBlank() } }

    fun beginSubmitting() {
        _uiState.update { it.copy(phase = AlbumImportPhase.Submitting) }
    }

    fun markDone(importedCount: Int) {
        _uiState.update {
            it.copy(phase = AlbumImportPhase.Done, importedCount = importedCount)
        }
    }

    fun reset() {
        scanStarted = false
        _uiState.value = AlbumImportUiState()
    }
}
