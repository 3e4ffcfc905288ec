/*
 * Drives the lock in front of the hidden photos. initialize reads the biometric preference and
 * asks HiddenAlbumLockService whether the gate can be skipped. When a prompt is needed, initialize
 * starts one itself. attemptUnlock runs the prompt and maps each of its four results into the
 * single uiState flow. Every change goes through update with copy, so fields a step does not name
 * keep their earlier values.
 */
package com.sysatra.feature.profile

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.datastore.ProfilePreferencesStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HiddenPhotosGateViewModel @Inject constructor(
    private val preferences: ProfilePreferencesStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HiddenPhotosGateUiState())
    val uiState: StateFlow<HiddenPhotosGateUiState> = _uiState.asStateFlow()

    fun initialize(context: Context) {
        viewModelScope.launch {
            val requireBiometric = preferences.isRequireBiometricForHidden()
            val shouldSkip = HiddenAlbumLockService.shouldSkipGate(requireBiometric, context)
            _uiState.update {
                it.copy(
                    requireBiometric = requireBiometric,
                    isUnlocked = shouldSkip,
                    skipGate = shouldSkip,
                )
            }
            // The prompt starts automatically only when biometrics are required and the gate is
            // not skipped. A null activity is reported by attemptUnlock as CannotStart.
            if (requireBiometric && !shouldSkip) {
                attemptUnlock(context.findFragmentActivity())
            }
        }
    }

    fun attemptUnlock(activity: FragmentActivity?) {
        // With no activity, no prompt can be shown. The error is set at once, and isAuthenticating
        // is left unchanged.
        if (activity == null) {
            _uiState.update { it.copy(authError = HiddenGateAuthError.CannotStart) }
            return
        }
        viewModelScope.launch {
            // Clears any earlier error before the new attempt, so a retry does not show a stale
            // failure.
            _uiState.update { it.copy(isAuthenticating = true, authError = null) }
            val result = HiddenAlbumLockService.authenticate(
                activity = activity,
                title = activity.getString(R.string.hidden_unlock_album_title),
                subtitle = activity.getString(
                    R.string.hidden_unlock_album_subtitle,
                    HiddenAlbumLockService.biometryLabel(activity),
                ),
            )
            when (result) {
                HiddenAlbumLockService.UnlockResult.Success -> {
                    _uiState.update { it.copy(isUnlocked = true, isAuthenticating = false) }
                }
                HiddenAlbumLockService.UnlockResult.Unavailable -> {
                    // Unavailable unlocks the same way as Success.
                    _uiState.update { it.copy(isUnlocked = true, isAuthenticating = false) }
                }
                HiddenAlbumLockService.UnlockResult.Cancelled -> {
                    // Cancelling leaves the gate locked with no error set, so attemptUnlock can be
                    // called again.
                    _uiState.update { it.copy(isAuthenticating = false) }
                }
                HiddenAlbumLockService.UnlockResult.Failed -> {
                    // A failed attempt keeps the gate locked and records Failed for the UI.
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            authError = HiddenGateAuthError.Failed,
                        )
                    }
                }
            }
        }
    }
}
