/*
 * Loads the photographer's original uploads into a single StateFlow and runs revocation in two
 * steps. A request call stores a pending target, dismiss clears it, and confirm clears it before
 * calling the repository. A successful revoke updates the list through
 * OriginalUploadsPrivacyPresentation and sets a toast. A failed revoke sets an error toast
 * instead. A toast stays in the state until clearToast is called, and a failed load keeps whatever
 * items were already shown.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.PhotographerOriginalUploadItemDto
import com.sysatra.core.model.PhotographerOriginalUploadPhotoDto
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class OriginalUploadsPrivacyViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {
    /**
     * Every public method changes the screen only through this flow, using update so each change
     * is a copy of the current state.
     */
    private val _uiState = MutableStateFlow(OriginalUploadsPrivacyUiState())
    val uiState: StateFlow<OriginalUploadsPrivacyUiState> = _uiState.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            // Full loading only when nothing is shown yet; otherwise refresh in place.
            val hasItems = _uiState.value.items.isNotEmpty()
            // hasItems is read before the update, so the two flags are always opposite. On a first
            // load with an empty list, isLoading is true and isRefreshing is false; with items
            // already shown, it is the reverse.
            _uiState.update { it.copy(isLoading = it.items.isEmpty(), isRefreshing = hasItems) }
            runCatching { repository.listPhotographerOriginalUploads() }
                .onSuccess { response ->
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false, items = response.items) }
                }
                .onFailure {
                    // A load failure only clears the flags; items stay as they were and no toast
                    // is set.
                    _uiState.update { current -> current.copy(isLoading = false, isRefreshing = false) }
                }
        }
    }

    /**
     * Only records the target for a confirmation prompt; nothing is sent until confirmRevokeAll.
     */
    fun requestRevokeAll(item: PhotographerOriginalUploadItemDto) {
        _uiState.update {
            it.copy(pendingRevokeAll = item)
        }
    }

    fun requestRevokePhoto(
        item: PhotographerOriginalUploadItemDto,
        photo: PhotographerOriginalUploadPhotoDto,
    ) {
        _uiState.update {
            it.copy(
                pendingRevokePhoto = OriginalUploadPhotoRevokeTarget(
                    request = item,
                    photo = photo,
                ),
            )
        }
    }

    fun dismissRevokeAll() {
        _uiState.update { it.copy(pendingRevokeAll = null) }
    }

    fun dismissRevokePhoto() {
        _uiState.update { it.copy(pendingRevokePhoto = null) }
    }

    fun confirmRevokeAll() {
        // The pending target is cleared synchronously before the call starts, so a second confirm
        // tap returns early here instead of sending the revoke twice.
        val pending = _uiState.value.pendingRevokeAll ?: return
        _uiState.update { it.copy(pendingRevokeAll = null) }
        viewModelScope.launch {
            runCatching { repository.revokePhotographerOriginalUpload(pending.requestId) }
                .onSuccess {
                    // The update works on the state current when the call completes, so changes
                    // made while the call was running are kept.
                    _uiState.update { state ->
                        state.copy(
                            items = OriginalUploadsPrivacyPresentation.afterRevokeAll(
                                items = state.items,
                                requestId = pending.requestId,
                            ),
                            toast = OriginalUploadsPrivacyToast.Res(OriginalUploadsPrivacyCopy.revokeDoneRes()),
                        )
                    }
                }
                .onFailure { showErrorToast(it) }
        }
    }

    fun confirmRevokePhoto() {
        val pending = _uiState.value.pendingRevokePhoto ?: return
        _uiState.update { it.copy(pendingRevokePhoto = null) }
        viewModelScope.launch {
            runCatching {
                repository.revokePhotographerOriginalUploadPhoto(
                    requestId = pending.request.requestId,
                    photoId = pending.photo.photoId,
                )
            }
                .onSuccess { response ->
                    val nextItems = OriginalUploadsPrivacyPresentation.afterRevokePhoto(
                        items = _uiState.value.items,
                        requestId = pending.request.requestId,
                        requestRevoked = response.requestRevoked,
                    )
                    // When the presentation helper returns null, the local list is left unchanged
                    // and reload() fetches it from the repository instead.
                    if (nextItems != null) {
                        _uiState.update {
                            it.copy(
                                items = nextItems,
                                toast = OriginalUploadsPrivacyToast.Res(OriginalUploadsPrivacyCopy.revokeDoneRes()),
                            )
                        }
                    } else {
                        _uiState.update {
                            it.copy(
                                toast = OriginalUploadsPrivacyToast.Res(OriginalUploadsPrivacyCopy.revokeDoneRes()),
                            )
                        }
                        // reload launches its own coroutine and does not touch the toast, so the
                        // success toast set above stays in place.
                        reload()
                    }
                }
                .onFailure { showErrorToast(it) }
        }
    }

    /**
     * The toast is never cleared automatically, so until this runs, each later toast replaces the
     * current one.
     */
    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    /**
     * A string resource from errorMessageRes is preferred; when it returns null, the toast carries
     * text from errorFallback instead.
     */
    private fun showErrorToast(error: Throwable) {
        _uiState.update {
            it.copy(
                toast = OriginalUploadsPrivacyCopy.errorMessageRes(error)
                    ?.let { resId -> OriginalUploadsPrivacyToast.Res(resId) }
                    ?: OriginalUploadsPrivacyToast.Text(OriginalUploadsPrivacyCopy.errorFallback(error)),
            )
        }
    }
}
