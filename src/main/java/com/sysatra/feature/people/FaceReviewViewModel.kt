/*
 * Holds the face-review screen state in one StateFlow: each published cluster snapshot is filtered
 * against the family catalog's dismissed person ids and stored as the cluster list. Selection
 * toggles feed the merge picker, which takes a copy of the selected ids. Merging those into a
 * named group runs in viewModelScope, then closes the picker, clears the selection and posts a
 * toast.
 */
package com.sysatra.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.shared.FamilySharedPersonCatalog
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class FaceReviewViewModel @Inject constructor(
    private val repository: PeopleRepository,
    clustersSnapshotStore: PeopleClustersSnapshotStore,
    private val familySharedCatalog: FamilySharedPersonCatalog,
) : ViewModel() {

    private val _uiState = MutableStateFlow(FaceReviewUiState())
    val uiState: StateFlow<FaceReviewUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Dismissed ids are re-read for every snapshot; a failing lookup falls back to an
            // empty set, so the clusters still show with nothing hidden.
            clustersSnapshotStore.published.collect { snapshot ->
                val dismissedPeopleIds = runCatching {
                    familySharedCatalog.allDismissedPersonIds()
                }.getOrDefault(emptySet())
                _uiState.update {
                    it.copy(clusters = snapshot.hidingDismissedFamilyHintClusters(dismissedPeopleIds))
                }
            }
        }
    }

    fun toggleSelection(clusterId: String) {
        _uiState.update { state ->
            val next = state.selectedClusterIds.toMutableSet()
            if (next.contains(clusterId)) next.remove(clusterId) else next.add(clusterId)
            // selectionActive follows the set, so toggling the last selected id off turns it
            // false.
            state.copy(selectedClusterIds = next, selectionActive = next.isNotEmpty())
        }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectedClusterIds = emptySet(), selectionActive = false) }
    }

    fun openMergePicker() {
        val ids = _uiState.value.selectedClusterIds.toList()
        // With nothing selected the picker stays closed; a null mergePickerClusterIds means the
        // picker is closed.
        if (ids.isEmpty()) return
        _uiState.update { it.copy(mergePickerClusterIds = ids) }
    }

    fun dismissMergePicker() {
        _uiState.update { it.copy(mergePickerClusterIds = null) }
    }

    fun mergeSelectedInto(clusterIds: List<String>, target: NamedGroup) {
        viewModelScope.launch {
            var merged = 0
            // Merges run one after another, and only calls that return true are counted, so three
            // ids with one failure report 2.
            clusterIds.forEach { clusterId ->
                if (repository.mergeClusterIntoNamed(clusterId, target)) merged++
            }
            dismissMergePicker()
            clearSelection()
            _uiState.update {
                it.copy(
                    toast = PeopleToast.FaceReviewMerged(
                        count = merged,
                        displayName = target.displayName,
                    ),
                )
            }
        }
    }
}
