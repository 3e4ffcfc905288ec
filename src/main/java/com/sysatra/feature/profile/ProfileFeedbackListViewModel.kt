/*
 * Loads the user's feedback list into a StateFlow that the screen collects. Each reload cancels
 * any earlier one and checks for an access token. Only then does it call the repository, ending
 * with either the fetched rows or a notice.
 */
package com.sysatra.feature.profile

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
class ProfileFeedbackListViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ProfileFeedbackListUiState())
    val uiState: StateFlow<ProfileFeedbackListUiState> = _uiState.asStateFlow()

    private var reloadJob: Job? = null

    fun reload() {
        // Cancelling the previous job keeps an older response from overwriting a newer one.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch {
            val token = tokenStore.getAccessToken()
            // Without a token no request is made, the existing items stay, and Offline is shown.
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        notice = ProfileFeedbackNotice.Offline,
                    )
                }
                return@launch
            }
            _uiState.update {
                it.copy(isLoading = true, notice = ProfileFeedbackNotice.None)
            }
            try {
                val rows = repository.listFeedback()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = rows,
                        notice = ProfileFeedbackNotice.None,
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown so that a reload cancelled by a newer one ends quietly instead of being
                // caught below and reported as Failed.
                throw ce
            } catch (_: Exception) {
                // A failure keeps the previously loaded items and only sets the notice.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        notice = ProfileFeedbackNotice.Failed,
                    )
                }
            }
        }
    }
}
