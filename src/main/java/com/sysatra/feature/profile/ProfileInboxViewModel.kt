/*
 * Drives a profile inbox screen that lists pending, history and sent original-photo requests, and
 * lets the user approve, reject, cancel, retry uploads and save originals to Photos. Each action
 * launches in viewModelScope. Most actions call the repository or a service and then either call
 * refresh or patch the shared _uiState directly. refresh reloads the lists, publishes the pending
 * count, recomputes which sent requests can be saved, and then runs family auto-consent and
 * resumes photographer uploads. Save progress is not held in _uiState; it is read straight from
 * the progress store.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.OriginalRequestRespondPolicy
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.feature.shared.FamilyOriginalAutoConsentResponder
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.OriginalDownloadProgressStore
import com.sysatra.feature.shared.OriginalDownloadService
import com.sysatra.feature.shared.OriginalRequestCopy
import com.sysatra.feature.shared.OriginalRequestStore
import com.sysatra.feature.shared.OriginalSaveConsentCoordinator
import com.sysatra.feature.shared.OriginalUploadService
import com.sysatra.feature.shared.SharedAlbumRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileInboxViewModel @Inject constructor(
    private val originalSaveConsentCoordinator: OriginalSaveConsentCoordinator,
    private val repository: SharedAlbumRepository,
    private val originalRequestStore: OriginalRequestStore,
    private val originalUploadService: OriginalUploadService,
    private val familyOriginalAutoConsentResponder: FamilyOriginalAutoConsentResponder,
    private val inboxPendingCountStore: InboxPendingCountStore,
    private val originalDownloadService: OriginalDownloadService,
    private val originalDownloadProgressStore: OriginalDownloadProgressStore
) : ViewModel() {
    /**
     * Single source of screen state; every method changes it by copying, so fields it does not
     * touch keep their values.
     */
    private val _uiState = MutableStateFlow(ProfileInboxUiState())
    val uiState: StateFlow<ProfileInboxUiState> = _uiState.asStateFlow()

    /**
     * Passed through from the progress store as-is, so the UI observes save progress separately
     * from uiState.
     */
    val saveProgress: StateFlow<Map<String, OriginalDownloadProgressStore.RequestSaveProgress>> =
        originalDownloadProgressStore.requestSaves

    init {
        // Starts the first load as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Keeps an existing isLoading flag and otherwise shows the pull-to-refresh indicator.
            // For example, isLoading false gives isLoading false and isRefreshing true, so both
            // indicators are never set together.
            val isLoading = _uiState.value.isLoading
            _uiState.update {
                it.copy(
                    isLoading = isLoading,
                    isRefreshing = !isLoading
                )
            }
            // A repository failure is caught here; only the loading flags are cleared, and the
            // lists keep their previous contents.
            runCatching { repository.listOriginalRequests() }
                .onSuccess { fixture ->
                    inboxPendingCountStore.setOriginalPendingCount(fixture.pending.size)
                    // Only sent requests are checked for saving, and the set is rebuilt on every
                    // successful load.
                    val canSaveIds = fixture.sent
                        .filter { originalDownloadService.canSaveRequestToPhotos(it) }
                        .map { it.requestId }
                        .toSet()
                    _uiState.update {
                        it.copy(
                            pending = fixture.pending,
                            history = fixture.history,
                            sent = fixture.sent,
                            saveableRequestIds = canSaveIds,
                            isLoading = false,
                            isRefreshing = false
                        )
                    }
                }
                .onFailure {
                    _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                }
            // Runs after both success and failure because it sits outside runCatching; an
            // exception thrown here is not caught by this method.
            familyOriginalAutoConsentResponder.processFamilyPending()
            originalUploadService.resumeAndDrainPhotographerUploads()
        }
    }

    fun clearToast() {
        _uiState.value = _uiState.value.copy(toastMessageRes = null, toastMessageArg = null)
    }

    fun approve(requestId: String, approvedPhotoIds: List<String> = emptyList()) {
        viewModelScope.launch {
            runCatching {
                // If the request is no longer in the pending list, allPhotoIds becomes empty.
                val request = _uiState.value.pending.firstOrNull { it.requestId == requestId }
                // When the policy returns null, this returns from the whole coroutine through the
                // inline runCatching lambda. Neither onSuccess nor onFailure runs, and no refresh
                // happens.
                val policyBody = OriginalRequestRespondPolicy.body(
                    allPhotoIds = request?.photoFingerprintIds().orEmpty(),
                    approvedPhotoIds = approvedPhotoIds
                ) ?: return@launch
                repository.respondToRequest(requestId, policyBody)
            }
                .onSuccess {
                    // The upload is enqueued only when the local store already holds the request.
                    val stored = originalRequestStore.allRequests()
                        .firstOrNull { it.requestId == requestId }
                    if (stored != null) {
                        originalUploadService.enqueueAndScheduleDrain(stored)
                    }
                    refresh()
                }
                .onFailure { refresh() }
        }
    }

    fun reject(requestId: String, reason: String = "privacy") {
        viewModelScope.launch {
            runCatching {
                // The result is discarded; refresh runs whether or not the reject succeeded.
                repository.respondToRequest(
                    requestId,
                    RespondOriginalRequestBody(action = "reject", rejectionReason = reason)
                )
            }
            refresh()
        }
    }

    fun cancelSent(requestId: String) {
        viewModelScope.launch {
            // The result is discarded; refresh runs after success or failure alike.
            runCatching { repository.cancelSentRequest(requestId) }
            refresh()
        }
    }

    /** Asks for consent, saves the sent request's originals to Photos and reports the outcome as a toast. */
    fun saveSentOriginalsToPhotos(requestId: String) {
        viewModelScope.launch {
            // Nothing changes if consent is declined.
            if (!originalSaveConsentCoordinator.confirm()) return@launch
            val request = _uiState.value.sent.firstOrNull { it.requestId == requestId } ?: return@launch
            // Marks the row as downloading before the save call, so the list shows the new status
            // while the save runs.
            _uiState.update { state ->
                state.copy(
                    sent = state.sent.map {
                        if (it.requestId == requestId) {
                            it.copy(status = "DOWNLOADING".lowercase(Locale.ROOT))
                        } else {
                            it
                        }
                    }
                )
            }
            val saveOutcome = originalDownloadService.saveRequestOriginalsToPhotos(request)
            // Reads _uiState again after the suspending save, so changes made meanwhile are kept.
            // Only this row is replaced, and only if the store has it; otherwise the list still
            // shows the downloading status.
            var mergedSent = originalRequestStore.allRequests()
                .firstOrNull { it.requestId == requestId }
                ?.let { updated ->
                    _uiState.value.sent.map { item ->
                        if (item.requestId == requestId) updated else item
                    }
                }
                ?: _uiState.value.sent
            val canSaveIds = mergedSent
                .filter { originalDownloadService.canSaveRequestToPhotos(it) }
                .map { it.requestId }
                .toSet()
            // Order matters: rate limiting is checked first, then cache-only with nothing saved,
            // then any failure or missing cache, then success. For example, rateLimited with
            // savedToPhotos = 3 gives the partial message with a count of 3.
            val (messageRes, toastCount) = when {
                saveOutcome.rateLimited && saveOutcome.savedToPhotos > 0 ->
                    OriginalRequestCopy.saveRateLimitedPartialRes() to saveOutcome.savedToPhotos
                saveOutcome.rateLimited ->
                    OriginalRequestCopy.saveRateLimitedRes() to null
                // For example, missingCache 2 with failed 0 and savedToPhotos 0 gives the
                // cache-only message. With savedToPhotos 1 this branch is skipped, and the next
                // branch reports failure.
                saveOutcome.missingCache > 0 && saveOutcome.failed == 0 && saveOutcome.savedToPhotos == 0 ->
                    OriginalRequestCopy.saveToPhotosCacheOnlyRes() to null
                saveOutcome.failed > 0 || saveOutcome.missingCache > 0 ->
                    OriginalRequestCopy.saveToPhotosFailedRes() to null
                saveOutcome.savedToPhotos > 0 || saveOutcome.alreadySaved > 0 ->
                    OriginalRequestCopy.saveToPhotosSuccessRes() to null
                else -> OriginalRequestCopy.saveToPhotosFailedRes() to null
            }
            // toastMessageArg is non-null only for the partial rate-limited case.
            _uiState.update { state ->
                state.copy(
                    sent = mergedSent,
                    saveableRequestIds = canSaveIds,
                    toastMessageRes = messageRes,
                    toastMessageArg = toastCount
                )
            }
        }
    }

    fun retryUpload(requestId: String) {
        viewModelScope.launch {
            // Prefers the stored copy and falls back to the history row; if neither is found,
            // nothing happens.
            val request = originalRequestStore.allRequests().firstOrNull { it.requestId == requestId }
                ?: _uiState.value.history.firstOrNull { it.requestId == requestId }
                ?: return@launch
            originalUploadService.retryUpload(request)
            _uiState.update {
                // The toast is set before refresh, which leaves toast fields untouched.
                it.copy(toastMessageRes = OriginalRequestCopy.retryUploadStartedRes())
            }
            refresh()
        }
    }
}
