/*
 * Drives a phone-binding screen through one StateFlow of UI state. Typed digits are filtered into
 * the state. sendCode requests a code and starts a retry countdown, and a complete six-digit code
 * starts verification on its own. Verification ends in one of three ways: it completes, it moves
 * to a conflict phase that holds a merge token, or it sets a notice. confirmMerge then uses that
 * token. Network calls run in viewModelScope, and failures become notices rather than escaping.
 * The countdown job is the only state kept outside the flow.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
class BindPhoneCredentialViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(BindPhoneUiState())
    val uiState: StateFlow<BindPhoneUiState> = _uiState.asStateFlow()

    private var countdownJob: Job? = null

    fun updatePhoneDigits(digits: String) {
        _uiState.update {
            it.copy(
                phoneDigits = digits.filter(Char::isDigit).take(11),
                notice = null,
            )
        }
    }

    fun updateCode(value: String) {
        // For example, "12a3456789" is kept as "123456".
        val digits = value.filter(Char::isDigit).take(6)
        _uiState.update { it.copy(code = digits, notice = null) }
        // Verification starts when the sixth digit arrives, and the isVerifying check stops a
        // second request while one is running.
        if (digits.length == 6 && !_uiState.value.isVerifying) {
            verify()
        }
    }

    fun sendCode() {
        val snapshot = _uiState.value
        // A send needs all 11 digits, no send already in progress and a countdown that has reached
        // zero.
        if (snapshot.phoneDigits.length != 11 || snapshot.isSending || snapshot.countdown > 0) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, notice = null) }
            runCatching {
                val response = repository.bindPhoneSend(e164Phone(snapshot.phoneDigits))
                if (response.sent) {
                    _uiState.update { it.copy(isSending = false, codeSent = true) }
                    // Waits the server's retryAfter seconds, or 60 when none is given.
                    startCountdown(response.retryAfter ?: 60)
                } else {
                    _uiState.update { it.copy(isSending = false, notice = BindPhoneNotice.RateLimited) }
                    // A refused send still starts the countdown, so sending stays blocked for the
                    // rate-limit window.
                    startCountdown(response.retryAfter ?: 60)
                }
            }.onFailure {
                // A thrown failure starts no countdown, so the user can retry at once.
                _uiState.update { it.copy(isSending = false, notice = BindPhoneNotice.SendFailed) }
            }
        }
    }

    fun verify() {
        val snapshot = _uiState.value
        if (snapshot.code.length != 6 || snapshot.isVerifying) return
        viewModelScope.launch {
            _uiState.update { it.copy(isVerifying = true, notice = null) }
            runCatching {
                val response = repository.bindPhoneVerify(e164Phone(snapshot.phoneDigits), snapshot.code)
                when (response.status) {
                    "bound" -> _uiState.update { it.copy(isVerifying = false, completed = true) }

                    "phone_conflict" -> _uiState.update {
                        // Keeps the merge token that confirmMerge needs; without it, confirmMerge
                        // returns immediately.
                        it.copy(
                            isVerifying = false,
                            phase = BindPhonePhase.Conflict,
                            conflictSummary = response.existingUser,
                            mergeToken = response.mergeToken,
                        )
                    }

                    else -> _uiState.update { it.copy(isVerifying = false, notice = BindPhoneNotice.BindFailed) }
                }
            }.onFailure {
                // Only a thrown failure clears the code for re-entry; an unknown status keeps it.
                _uiState.update {
                    it.copy(isVerifying = false, code = "", notice = BindPhoneNotice.VerifyFailed)
                }
            }
        }
    }

    fun confirmMerge(action: String, onComplete: () -> Unit) {
        // Before any conflict there is no token, so nothing happens.
        val token = _uiState.value.mergeToken ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isMerging = true, notice = null) }
            runCatching {
                repository.confirmCredentialMerge(token, action)
                _uiState.update { it.copy(isMerging = false) }
                // Since onComplete runs inside runCatching, an exception it throws is also
                // reported as MergeFailed.
                onComplete()
            }.onFailure {
                _uiState.update { it.copy(isMerging = false, notice = BindPhoneNotice.MergeFailed) }
            }
        }
    }

    private fun startCountdown(seconds: Int) {
        // Cancelling the earlier loop keeps two loops from writing competing countdown values.
        countdownJob?.cancel()
        _uiState.update { it.copy(countdown = seconds) }
        countdownJob = viewModelScope.launch {
            var left = seconds
            while (left > 0) {
                // A start of 60 takes 60 ticks, reaching 0 after about 60 seconds, which lets
                // sendCode run again.
                delay(1000)
                left -= 1
                _uiState.update { it.copy(countdown = left) }
            }
        }
    }

    /**
     * Adds the +86 country prefix to build the E.164 form that both repository calls receive.
     */
    private fun e164Phone(digitsWithoutPrefix: String): String = "+86$digitsWithoutPrefix"

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }
}
