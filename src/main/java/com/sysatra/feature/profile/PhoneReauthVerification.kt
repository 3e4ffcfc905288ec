/*
 * Handles one press of a two-stage phone reauthentication: while no code has been sent it requests
 * an SMS, and afterwards it verifies phone and code and then calls onVerified. The caller owns
 * every MutableState and reads them to render.
 */
package com.sysatra.feature.profile

import androidx.compose.runtime.MutableState

import com.sysatra.core.network.SysaTraRepository

internal suspend fun verifyPhoneReauth(
    repository: SysaTraRepository,
    onVerified: () -> Unit,
    isLoading: MutableState<Boolean>,
    notice: MutableState<BindPhoneNotice?>,
    codeSent: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
) {
    isLoading.value = true
    notice.value = null
    try {
        if (!codeSent.value) {
            repository.sendSmsCode(phone.value)
            codeSent.value = true
        } else {
            repository.verifySmsCode(phone.value, code.value)
            onVerified()
        }
    } catch (error: Exception) {
        // codeSent shows which stage threw, and it stays false after a failed send.
        notice.value = if (!codeSent.value) BindPhoneNotice.SendFailed else BindPhoneNotice.VerifyFailed
    } finally {
        isLoading.value = false
    }
}
