package com.sysatra.feature.profile

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Runs [block] for [groupId], then reloads. If either step fails, the error flag in the UI
 *  state is raised; nothing else in the state is touched here. */
internal fun FamilyHomeViewModel.actOnRequest(groupId: String, block: suspend (String) -> Unit) {
    viewModelScope.launch {
        // If block throws, refresh() is skipped. A failing refresh() after a successful block
        // still raises the flag.
        val r = runCatching { block(groupId); refresh() }
        if (r.isFailure) _uiState.update { it.copy(actionFailed = true) }
    }
}
