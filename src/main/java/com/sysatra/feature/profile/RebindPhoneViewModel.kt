/*
 * Runs a two-step screen that moves the account to a new phone number. Typed digits and code are
 * filtered into one RebindPhoneUiState StateFlow. sendCode asks the repository to text a code to
 * the +86-prefixed number, and confirm submits that number with the code. After a send returns,
 * the shared countdownJob ticks the countdown down. reset, editNumber, a new countdown and
 * onCleared each cancel that job first. Failures become RebindPhoneMappedError values through
 * RebindPhoneCopy.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RebindPhoneViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(RebindPhoneUiState())
    val uiState: StateFlow<RebindPhoneUiState> = _uiState.asStateFlow()

    private var countdownJob: Job? = null

    fun reset() {
        countdownJob?.cancel()
        _uiState.value = RebindPhoneUiState()
    }

    fun updatePhoneDigits(digits: String) {
        // Non-digits are dropped before truncating, so "138-0013-8000x99" keeps "13800138000". Any
        // edit clears the shown error.
        val sanitized = digits.filter(Char::isDigit).take(11)
        _uiState.update { it.copy(phoneDigits = sanitized, error = null) }
    }

    fun updateCode(value: String) {
        // The same filtering is capped at 6 digits, so "12 34 567" becomes "123456".
        val sanitized = value.filter(Char::isDigit).take(6)
        _uiState.update { it.copy(code = sanitized, error = null) }
    }

    /**
     * Returns to number entry by stopping the countdown and clearing the code and sent flag, while
     * phoneDigits is kept.
     */
    fun editNumber() {
        countdownJob?.cancel()
        _uiState.update {
            it.copy(
                code = "",
                codeSent = false,
                countdown = 0,
                error = null,
            )
        }
    }

    fun sendCode() {
        // The request uses this snapshot, so typing after the guard does not change the number
        // sent.
        val current = _uiState.value
        if (!current.canSend) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, error = null) }
            runCatching {
                repository.rebindPhoneSendNew(e164Phone(current.phoneDigits))
            }.onSuccess { response ->
                val retryAfter = response.retryAfter ?: RebindPhoneCopy.DEFAULT_COOLDOWN_SECONDS
                // Both branches start the countdown from retryAfter, or from the default cooldown
                // when the server gives none. A false sent is shown as a rate limit with that
                // wait, not as a sent code.
                if (response.sent) {
                    _uiState.update { it.copy(isSending = false, codeSent = true) }
                    startCountdown(retryAfter)
                } else {
                    _uiState.update {
                        it.copy(
                            isSending = false,
                            error = RebindPhoneMappedError(RebindPhoneErrorKind.RateLimited, retryAfter),
                        )
                    }
                    startCountdown(retryAfter)
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isSending = false, error = mapError(error)) }
            }
        }
    }

    fun confirm() {
        val current = _uiState.value
        if (!current.canConfirm) return
        viewModelScope.launch {
            _uiState.update { it.copy(isConfirming = true, error = null) }
            runCatching {
                repository.rebindPhoneConfirm(e164Phone(current.phoneDigits), current.code)
            }.onSuccess { response ->
                if (response.status == "rebound") {
                    _uiState.update { it.copy(isConfirming = false, completed = true) }
                } else {
                    _uiState.update {
                        it.copy(
                            isConfirming = false,
                            error = RebindPhoneMappedError(RebindPhoneErrorKind.Generic),
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    // A failed confirm also clears the entered code, so the user must type it
                    // again.
                    it.copy(
                        code = "",
                        isConfirming = false,
                        error = mapError(error),
                    )
                }
            }
        }
    }

    private fun startCountdown(seconds: Int) {
        // Cancelling the previous loop first keeps two loops from both writing countdown.
        countdownJob?.cancel()
        _uiState.update { it.copy(countdown = seconds) }
        // Ticks once a second, so 60 reaches 0 after about 60 seconds. If seconds is 0 or less,
        // countdown is set but the loop never runs.
        countdownJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                delay(1000)
                remaining -= 1
                _uiState.update { it.copy(countdown = remaining) }
            }
        }
    }

    private fun mapError(error: Throwable): RebindPhoneMappedError {
        // For any other throwable the payload error and code are null, so only the message reaches
        // the mapping.
        val apiError = error as? ApiException
        return RebindPhoneCopy.mapError(
            apiError?.payload?.error,
            error.message,
            apiError?.code,
        )
    }

    /**
     * The country code is always added here, and the digit count is not checked.
     */
    private fun e164Phone(digits: String): String = "+86$digits"

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }
}
