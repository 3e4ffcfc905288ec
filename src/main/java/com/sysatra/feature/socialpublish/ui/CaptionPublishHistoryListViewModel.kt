/*
 * Loads delivered caption publish sessions from the history store into an observable UI state.
 * Creating the view model starts the first load. The screen collects state, may call reload again,
 * and asks orderedRefCount for each session row.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CaptionPublishHistoryListViewModel @Inject constructor(
    private val historyStore: CaptionGenerationHistoryStore
) : ViewModel() {

    private val _state = MutableStateFlow(CaptionPublishHistoryListUiState())
    val state: StateFlow<CaptionPublishHistoryListUiState> = _state.asStateFlow()

    init {
        reload()
    }

    /**
     * Sets loading, awaits the store's delivered sessions, then swaps in the list and clears
     * loading in one update; overlapping calls each launch a coroutine, so the last to finish
     * wins.
     */
    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            val sessions = historyStore.fetchDeliveredSessions()
            _state.update { it.copy(sessions = sessions, isLoading = false) }
        }
    }

    /**
     * Parses the raw ordered refs again on every call; nothing is cached.
     */
    fun orderedRefCount(session: CaptionPublishSessionEntity): Int =
        historyStore.parseOrderedRefs(session.orderedRefsRaw).size
}
