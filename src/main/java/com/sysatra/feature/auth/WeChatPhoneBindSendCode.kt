/*
 * Sends an SMS code to a phone number and reports progress through the caller's Compose state
 * holders; each send that succeeds clears the typed code and resets the countdown to 60.
 */
package com.sysatra.feature.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sysatra.core.network.SysaTraRepository

suspend fun sendPhoneCode(
    repository: SysaTraRepository,
    e164: String,
    isSending: MutableState<Boolean>,
    localError: MutableState<AuthUiError?>,
    codeSent: MutableState<Boolean>,
    countdown: MutableIntState,
    code: MutableState<String>,
) {
    isSending.value = true
    localError.value = null
    try {
        // A resend is only made once the countdown has run out.
        if (codeSent.value && countdown.intValue == 0) {
            repository.sendSmsCode(e164)
            code.value = ""
            countdown.intValue = 60
        } else if (!codeSent.value) {
            repository.sendSmsCode(e164)
            codeSent.value = true
            code.value = ""
            countdown.intValue = 60
        }
    } catch (e: Exception) {
        // A failed send leaves codeSent and countdown unchanged.
        localError.value = AuthUiError.SendFailed
    } finally {
        isSending.value = false
    }
}
