/*
 * Merges a picked cluster or named group into a target named group through the repository. The
 * merge picker closes whatever the outcome, and success or failure is reported through the UI
 * state.
 */
package com.sysatra.feature.people

import kotlinx.coroutines.flow.update

private suspend fun PeopleViewModel.mergeInto(
    source: MergePickerSource,
    target: NamedGroup,
) {
    val merged = when (source) {
        is MergePickerSource.Cluster ->
            repository.mergeClusterIntoNamed(source.cluster.clusterId, target)
        is MergePickerSource.NamedGroup ->
            repository.mergeNamedGroup(source.group, target)
    }
    dismissMergePicker()
    // 실패는 saveError 로, 성공은 토스트로 노출.
    if (merged) {
        _uiState.update { it.copy(toast = PeopleToast.MergedInto(target.displayName)) }
    } else {
        _uiState.update { it.copy(saveError = PeopleSaveError.MergeFailed) }
    }
}
