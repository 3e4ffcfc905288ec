/*
 * Holds Compose-observable state for the phone sign-in flow: the typed number and code, progress
 * flags, an error and a resend countdown. startCountdown stores an end time on the elapsedRealtime
 * clock, and syncRemaining recomputes remainingSeconds from that end time. clearAfterSuccess
 * returns every field to its initial value.
 */
package com.sysatra.feature.auth

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PhoneSignInSessionState {
    var phoneDigits by mutableStateOf("")
    var code by mutableStateOf("")
    var codeSent by mutableStateOf(false)
    var localError by mutableStateOf<AuthUiError?>(null)
    var isSending by mutableStateOf(false)
    var isVerifying by mutableStateOf(false)

    /**
     * Only this class writes these fields, and an end time of 0 means no countdown is running.
     */
    var countdownEndsAtElapsed by mutableLongStateOf(0L)
        private set
    var remainingSeconds by mutableIntStateOf(0)
        private set

    fun syncRemaining(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        remainingSeconds = phoneSignInRemainingSeconds(countdownEndsAtElapsed, nowElapsed)
    }

    fun startCountdown(seconds: Int, nowElapsed: Long = SystemClock.elapsedRealtime()) {
        // Non-positive input still starts a countdown: 0 becomes 1, which ends 1,000 ms after
        // nowElapsed.
        val clamped = seconds.coerceAtLeast(1)
        countdownEndsAtElapsed = nowElapsed + clamped * 1_000L
        remainingSeconds = clamped
    }

    fun clearAfterSuccess() {
        phoneDigits = ""
        code = ""
        codeSent = false
        localError = null
        isSending = false
        isVerifying = false
        countdownEndsAtElapsed = 0L
        remainingSeconds = 0
    }
}
