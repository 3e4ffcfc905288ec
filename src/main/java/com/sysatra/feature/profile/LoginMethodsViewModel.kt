/*
 * Keeps the login-methods screen's credential list in one state flow and reloads it from the
 * repository after an unbind or a WeChat bind. refresh is the only path that replaces the list.
 * unbind and bindWeChat call it on success, and on failure they only set a notice.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.RemoteCredentialDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.auth.WeChatBindResult
import com.sysatra.feature.auth.WeChatLoginCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LoginMethodsViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val weChatCoordinator: WeChatLoginCoordinator,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginMethodsUiState())
    val uiState: StateFlow<LoginMethodsUiState> = _uiState.asStateFlow()
    val allProviders: List<String> = LoginMethodsAndroidPolicy.BINDABLE_PROVIDERS

    /**
     * Recomputed from the current state on each read and not emitted through uiState, so callers
     * must read it again after uiState changes.
     */
    val missingProviders: List<String>
        get() = LoginMethodsAndroidPolicy.missingBindableProviders(
            _uiState.value.credentials.map(RemoteCredentialDto::provider),
        )

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only while no credentials are held, so a reload over an
            // existing list keeps showing it; any earlier notice is cleared.
            _uiState.update { it.copy(isLoading = it.credentials.isEmpty(), notice = null) }
            runCatching { repository.listCredentials().credentials }
                .onSuccess { credentials ->
                    _uiState.update { it.copy(isLoading = false, credentials = credentials) }
                }
                .onFailure {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            notice = LoginMethodsNotice.LoadFailed,
                        )
                    }
                }
        }
    }

    fun unbind(provider: String) {
        viewModelScope.launch {
            // On success refresh launches its own coroutine, so this one ends before the list
            // reloads; on failure the old list stays.
            runCatching { repository.unbindCredential(provider) }
                .onSuccess { refresh() }
                .onFailure {
                    _uiState.update { it.copy(notice = LoginMethodsNotice.UnbindFailed) }
                }
        }
    }

    fun bindWeChat(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBindingWeChat = true, notice = null) }
            when (val result = weChatCoordinator.bindCredential()) {
                WeChatBindResult.Success -> {
                    _uiState.update { it.copy(isBindingWeChat = false) }
                    // refresh only launches the reload, so onSuccess runs before the new
                    // credentials arrive.
                    refresh()
                    onSuccess()
                }
                is WeChatBindResult.Failed -> _uiState.update {
                    it.copy(
                        isBindingWeChat = false,
                        notice = LoginMethodsNotice.WeChat(result.error),
                    )
                }
            }
        }
    }
}
