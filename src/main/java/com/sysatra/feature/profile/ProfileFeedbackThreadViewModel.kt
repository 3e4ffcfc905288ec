/*
 * Loads one feedback thread and posts replies to it, publishing all screen state through a single
 * state flow. The thread id comes from saved navigation state, and load runs once on creation and
 * again after each successful post. Both load and send check for an access token first and report
 * Offline when there is none. A post keeps isSending set until its follow-up reload finishes, and
 * postInFlight tells any load running meanwhile to keep that flag on.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileFeedbackThreadViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore
) : ViewModel() {

    /**
     * A missing id becomes empty, which load reports as Failed and send ignores.
     */
    private val feedbackId: String = savedStateHandle["feedbackId"] ?: ""

    private val _uiState = MutableStateFlow(ProfileFeedbackThreadUiState())
    val uiState: StateFlow<ProfileFeedbackThreadUiState> = _uiState.asStateFlow()

    /**
     * Kept so each new load cancels the previous one and only the latest result reaches state.
     */
    private var loadJob: Job? = null

    /**
     * True from the start of a post until its result; loads copy it into isSending so a reload
     * does not clear the flag of a post that is still running.
     */
    private var postInFlight = false

    init {
        load()
    }

    fun onDraftChange(value: String) {
        // Caps the draft at 4,000 characters, so a 5,000-character paste keeps the first 4,000,
        // and clears any notice once the user edits.
        _uiState.update { it.copy(draft = value.take(4_000), notice = ProfileFeedbackNotice.None) }
    }

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (feedbackId.isBlank()) {
                _uiState.update {
                    it.copy(isLoading = false, isSending = false, notice = ProfileFeedbackNotice.Failed)
                }
                return@launch
            }
            val token = tokenStore.getAccessToken()
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(isLoading = false, isSending = postInFlight, notice = ProfileFeedbackNotice.Offline)
                }
                return@launch
            }
            _uiState.update { it.copy(isLoading = true, notice = ProfileFeedbackNotice.None) }
            try {
                val thread = repository.fetchFeedbackThread(feedbackId)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isSending = postInFlight,
                        thread = thread,
                        notice = ProfileFeedbackNotice.None
                    )
                }
            } catch (e: Exception) {
                // A cancellation caused by a newer load must propagate instead of showing Failed.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(isLoading = false, isSending = postInFlight, notice = ProfileFeedbackNotice.Failed)
                }
            }
        }
    }

    fun send() {
        val text = _uiState.value.draft.trim()
        // Blocks a second tap while a post is running.
        if (text.isEmpty() || _uiState.value.isSending) return
        if (feedbackId.isBlank()) return
        _uiState.update { it.copy(isSending = true, notice = ProfileFeedbackNotice.None) }
        postInFlight = true
        viewModelScope.launch {
            val token = tokenStore.getAccessToken()
            if (token.isNullOrBlank()) {
                postInFlight = false
                _uiState.update {
                    it.copy(isSending = false, notice = ProfileFeedbackNotice.Offline)
                }
                return@launch
            }
            try {
                repository.postFeedbackMessage(feedbackId, text)
                postInFlight = false
                // isSending stays set until the reload below finishes
                _uiState.update { it.copy(draft = "") }
                // The reload's last update sets isSending from postInFlight, which is now false,
                // so it ends the sending state.
                load()
            } catch (e: Exception) {
                // Cleared before the rethrow so a cancelled post does not leave later loads
                // reporting sending.
                postInFlight = false
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(isSending = false, notice = ProfileFeedbackNotice.Failed)
                }
            }
        }
    }
}
