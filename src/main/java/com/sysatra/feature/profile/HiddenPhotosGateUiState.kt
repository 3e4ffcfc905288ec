/*
 * Immutable snapshot of the hidden-photos gate. The defaults mean locked, idle, no error and the
 * gate shown.
 */
package com.sysatra.feature.profile

data class HiddenPhotosGateUiState(
    val requireBiometric: Boolean = false,
    val isUnlocked: Boolean = false,
    val isAuthenticating: Boolean = false,
    val authError: HiddenGateAuthError? = null,
    val skipGate: Boolean = false,
)
