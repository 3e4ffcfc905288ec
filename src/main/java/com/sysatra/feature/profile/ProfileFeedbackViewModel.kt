/*
 * Keeps the state of a feedback form and sends the trimmed text through the repository. The screen
 * reads uiState, feeds edits into onBodyChange and calls submit. A submit runs in viewModelScope.
 * It first checks for an access token, then calls the repository, and it reports the result
 * through the didSucceed and notice fields of the shared state.
 */
package com.sysatra.feature.profile

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileFeedbackViewModel
    @Inject
    constructor(
        private val repository: SysaTraRepository,
        private val tokenStore: AuthTokenStore,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(ProfileFeedbackUiState())
        val uiState: StateFlow<ProfileFeedbackUiState> = _uiState.asStateFlow()

        fun onBodyChange(value: String) {
            _uiState.update {
                it.copy(
                    body = value.take(4000),
                    didSucceed = false,
                    notice = ProfileFeedbackNotice.None,
                )
            }
        }

        fun submit(appVersion: String) {
            val bodyText = _uiState.value.body.trim()
            // Input that is only whitespace trims to empty and is ignored. A tap while a send is
            // in progress is also dropped, and isSubmitting is set before the launch so a second
            // tap sees it.
            if (bodyText.isEmpty() || _uiState.value.isSubmitting) return
            _uiState.update { it.copy(isSubmitting = true, notice = ProfileFeedbackNotice.None) }
            viewModelScope.launch {
                val token = tokenStore.getAccessToken()
                // With no usable token, no request is made and the Offline notice is shown.
                if (token.isNullOrBlank()) {
                    _uiState.update { it.copy(isSubmitting = false, notice = ProfileFeedbackNotice.Offline) }
                    return@launch
                }
                try {
                    repository.submitFeedback(
                        body = bodyText,
                        appVersion = appVersion,
                        osVersion = feedbackOsVersionLabel(Build.VERSION.RELEASE ?: ""),
                        deviceModel = Build.MODEL ?: "",
                    )
                    // The body is kept after a success, and didSucceed stays true until the next
                    // edit.
                    _uiState.update { it.copy(isSubmitting = false, didSucceed = true) }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling viewModelScope stops the coroutine and does not
                    // show the Failed notice.
                    throw e
                } catch (e: Exception) {
                    _uiState.update {
                        it.copy(isSubmitting = false, notice = ProfileFeedbackNotice.Failed)
                    }
                }
            }
        }
    }
