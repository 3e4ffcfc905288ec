/*
 * Reverts a merge: the clusters are rebound to their previous name, or the name is deleted when
 * there was none. Then the undo state is cleared.
 */
package com.sysatra.feature.people

import kotlinx.coroutines.flow.update

private suspend fun PeopleViewModel.undoLastAction(undo: MergeUndoState) {
    val name = undo.previousName
    if (name != null) {
        repository.bindClusters(undo.clusterIds, name)
    } else {
        repository.deleteName(undo.clusterIds)
    }
    _uiState.update { it.copy(toast = PeopleToast.Undone, undoState = null) }
}
