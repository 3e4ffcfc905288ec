/*
 * Holds the rebind-phone form state and derives which actions are enabled from lengths and
 * in-flight flags.
 */
package com.sysatra.feature.profile

data class RebindPhoneUiState(
    val phoneDigits: String = "",
    val code: String = "",
    val codeSent: Boolean = false,
    val countdown: Int = 0,
    val isSending: Boolean = false,
    val isConfirming: Boolean = false,
    val error: RebindPhoneMappedError? = null,
    val completed: Boolean = false,
) {
    // Phone numbers are 11 digits, verification codes 6.
    val canSend: Boolean
        get() = phoneDigits.length == 11 && !isSending && countdown == 0 && !codeSent
    /**
     * Lengths are counted in characters, not checked for digits; for example a 6-character code
     * before codeSent is true still disables confirming.
     */
    val canConfirm: Boolean
        get() = phoneDigits.length == 11 && code.length == 6 && codeSent && !isConfirming && !isSending
}
