/*
 * Runs a one-time candidate scan for an album and publishes loading, candidates, selection and
 * save status through one state flow. load starts the scan at most once until reset. The scan
 * works on Dispatchers.Default and then preselects every candidate it found. toggle edits the
 * selection. beginSaving and finishSaving bracket a save whose outcome arrives as an optional
 * error message, and the selected ID getters supply its inputs. reset cancels any scan and
 * restores defaults so load can run again.
 */
package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class AlbumFindMoreViewModel @Inject constructor(
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val recommendationService: AlbumLifecycleRecommendationService,
) : ViewModel() {
    /**
     * Every change goes through update, which copies the current state, so fields not named in a
     * copy keep their values.
     */
    private val _uiState = MutableStateFlow(AlbumFindMoreUiState())
    val uiState: StateFlow<AlbumFindMoreUiState> = _uiState.asStateFlow()

    /**
     * Set synchronously before launching, so a second load call returns even while the first scan
     * is still running.
     */
    private var scanStarted = false
    private var scanJob: Job? = null

    fun load(
        albumId: String,
        albumTitle: String,
        rule: SmartAlbumRule,
        ruleSummaryLines: List<AlbumRuleSummaryLine>,
        existingFingerprintIds: Set<String>,
        bannerLocalIds: Set<String>,
        canContribute: Boolean,
        initialReviewCompleted: Boolean,
    ) {
        // Later calls are ignored even with different arguments; only reset clears this guard.
        if (scanStarted) return
        scanStarted = true
        scanJob = viewModelScope.launch {
            // Header fields are filled before the policy check, so they show even when no scan
            // happens.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    ruleSummaryLines = ruleSummaryLines,
                    albumTitle = albumTitle,
                    canContribute = canContribute,
                    error = null,
                )
            }
            // When the policy declines, loading ends with an empty list and no error.
            if (!AlbumFindMorePolicy.shouldScan(true, initialReviewCompleted)) {
                _uiState.update { it.copy(isLoading = false, candidates = emptyList(), selectedIds = emptySet()) }
                return@launch
            }
            try {
                // The scan runs off the main thread, and the state update below resumes on
                // viewModelScope's dispatcher.
                val candidates = withContext(Dispatchers.Default) {
                    SmartAlbumRuleCandidateBuilder.scanFindMoreCandidates(
                        albumId = albumId,
                        rule = rule,
                        existingFingerprintIds = existingFingerprintIds,
                        bannerLocalIds = bannerLocalIds,
                        database = database,
                        repository = repository,
                        recommendationStateStore = recommendationStateStore,
                        recommendationService = recommendationService,
                    )
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        candidates = candidates,
                        selectedIds = candidates.map(AlbumFindMoreCandidate::localId).toSet(),
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scan ends quietly instead of being reported as a join
                // failure.
                throw e
            } catch (e: Exception) {
                // Any other failure clears candidates and selection and shows a fixed error
                // resource.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        candidates = emptyList(),
                        selectedIds = emptySet(),
                        error = AlbumsError.Res(AlbumFindMoreCopy.joinFailedRes()),
                    )
                }
            }
        }
    }

    fun toggle(localId: String) {
        _uiState.update {
            val next = it.selectedIds.toMutableSet()
            // add returns false when the ID is already present, so this flips membership in either
            // direction.
            if (!next.add(localId)) {
                next.remove(localId)
            }
            it.copy(selectedIds = next, error = null)
        }
    }

    fun beginSaving() {
        _uiState.update { it.copy(isSaving = true, error = null) }
    }

    fun finishSaving(errorMessage: String?) {
        // A null message means the save succeeded, so any earlier error is cleared.
        _uiState.update { it.copy(isSaving = false, error = errorMessage?.let(AlbumsError::External)) }
    }

    fun reset() {
        // Cancelling the job and clearing the flag lets the next load start a fresh scan.
        scanJob?.cancel()
        scanJob = null
        scanStarted = false
        _uiState.value = AlbumFindMoreUiState()
    }

    /**
     * Keeps candidate order and drops candidates with a null or blank fingerprintId, so the result
     * can be shorter than selectedCount.
     */
    fun selectedFingerprintIds(): List<String> {
        val selected = _uiState.value.selectedIds
        return _uiState.value.candidates
            .filter { it.localId in selected }
            .mapNotNull { it.fingerprintId?.takeIf(String::isNotBlank) }
    }

    /**
     * Returns IDs in candidate order; selected IDs with no matching candidate are left out.
     */
    fun selectedLocalIds(): List<String> {
        val selected = _uiState.value.selectedIds
        return _uiState.value.candidates.filter { it.localId in selected }.map { it.localId }
    }
}
