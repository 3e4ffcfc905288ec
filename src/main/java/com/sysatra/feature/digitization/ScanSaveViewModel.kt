/*
 * Saves scan artifacts as JPEG masters through MediaStoreImageSaver on the view model scope,
 * publishing a busy flag and a nullable error notice as read-only state flows. Each call first
 * sets the busy flag and clears any old error, then encodes each artifact's master JPEG and hands
 * it to saveScanMaster with the artifact's scan id. The caller's success callback runs only after
 * the single save, or every save in a batch, succeeds; the error stays set until clearError or the
 * next save.
 */
package com.sysatra.feature.digitization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ScanSaveViewModel @Inject constructor(
    private val mediaStoreImageSaver: MediaStoreImageSaver,
) : ViewModel() {
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _error = MutableStateFlow<DigitizationNotice?>(null)
    val error: StateFlow<DigitizationNotice?> = _error.asStateFlow()

    fun save(artifact: ScanArtifact, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isSaving.value = true
            _error.value = null
            // A failed Result becomes a string-resource notice rather than an exception, so the
            // busy flag below is reset after either outcome.
            mediaStoreImageSaver.saveScanMaster(
                artifact.encodeMasterJpeg(),
                artifact.scanIdString,
            ).onSuccess { onSuccess() }.onFailure { _error.value = DigitizationNotice.Res(R.string.digit_save_failed) }
            _isSaving.value = false
        }
    }

    fun saveAll(artifacts: List<ScanArtifact>, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isSaving.value = true
            _error.value = null
            // Saves run one after another; the first failure ends the coroutine, so later
            // artifacts are never attempted and onSuccess is not called.
            for (artifact in artifacts) {
                val result = mediaStoreImageSaver.saveScanMaster(
                    artifact.encodeMasterJpeg(),
                    artifact.scanIdString,
                )
                if (result.isFailure) {
                    _error.value = DigitizationNotice.Res(R.string.digit_save_failed)
                    _isSaving.value = false
                    return@launch
                }
            }
            // An empty list skips the loop and reports success at once.
            onSuccess()
            _isSaving.value = false
        }
    }

    fun clearError() { _error.value = null }
}
