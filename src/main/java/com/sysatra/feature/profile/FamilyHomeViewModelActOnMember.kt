package com.sysatra.feature.profile

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Runs [block] for [groupId], then reloads [FamilyHomeViewModel]. If either step fails, the
 * error flag in the UI state is raised. The success message itself is set by each caller. */
internal fun FamilyHomeViewModel.actOnMember(groupId: String, block: suspend (String) -> Unit) {
    viewModelScope.launch {
        // refresh() runs inside the same runCatching, so a failed reload after a successful block
        // still raises actionFailed.
        val r = runCatching { block(groupId); refresh() }
        if (r.isFailure) _uiState.update { it.copy(actionFailed = true) }
    }
}
