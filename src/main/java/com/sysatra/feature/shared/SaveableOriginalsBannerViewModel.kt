/*
 * Drives a banner that counts photos still saveable as originals and lets the user save them all
 * or dismiss them. Counting happens in refreshCount, which the combined flow in init reruns
 * whenever stored requests, dismissed keys or a private tick change. Each user action and app
 * resume ends by bumping that tick. A save passes the consent check first, then beginSave sets
 * isSaving, streams progress into uiState and maps the result to one toast. While isSaving is true
 * refreshCount leaves the count alone, so the finally block in beginSave settles the count before
 * bumping the tick.
 */
package com.sysatra.feature.shared

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SaveableOriginalsBannerViewModel @Inject constructor(
    private val authTokenStore: AuthTokenStore,
    private val profilePreferencesStore: ProfilePreferencesStore,
    private val originalRequestStore: OriginalRequestStore,
    private val dismissStore: OriginalSaveableBannerDismissStore,
    private val saveableSummary: OriginalSaveableSummary,
    private val originalDownloadService: OriginalDownloadService,
    private val originalRequestSync: OriginalRequestSync,
    val consentCoordinator: OriginalSaveConsentCoordinator,
) : ViewModel() {

    /**
     * Single source of UI state; a count of zero means the banner has nothing to show.
     */
    private val _uiState = MutableStateFlow(SaveableOriginalsBannerUiState())
    val uiState: StateFlow<SaveableOriginalsBannerUiState> = _uiState.asStateFlow()

    val originalAutoSaveEnabled: Flow<Boolean> = profilePreferencesStore.originalAutoSaveEnabledFlow

    /**
     * One extra buffer slot lets emit return without waiting on a slow collector; with no
     * collector the toast is dropped, as there is no replay.
     */
    private val _toastMessage = MutableSharedFlow<OriginalSaveBannerToast>(extraBufferCapacity = 1)
    val toastMessage = _toastMessage.asSharedFlow()

    /**
     * The value itself is unused; each increment is a distinct value, so the combine in init emits
     * again even when neither store changed.
     */
    private val refreshTick = MutableStateFlow(0)

    init {
        // Recount whenever requests, dismissals or the manual refresh tick change.
        viewModelScope.launch {
            // The combined values are ignored, and combine waits until all three flows have
            // emitted once, so the first recount waits for both stores.
            combine(
                originalRequestStore.requestsFlow,
                dismissStore.dismissedKeysFlow,
                refreshTick,
            ) { _, _, _ -> }.collect {
                refreshCount()
            }
        }
    }

    fun onAppResumed() {
        viewModelScope.launch {
            // Sync failures are swallowed so the recount still runs when offline or when the
            // refresh fails.
            runCatching { originalRequestSync.refreshFromServerIfOnline() }
            bumpRefresh()
        }
    }

    fun dismissBanner() {
        viewModelScope.launch {
            val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return@launch
            // When the summary yields no ids, falls back to fingerprint ids of outgoing requests
            // in a saveable status, dropping blank ids.
            val keys = saveableSummary.allSaveableFingerprintIds(userId).ifEmpty {
                originalRequestStore.allRequests()
                    .filter { it.isOutgoing && OriginalSaveableSummaryLogic.isSaveableStatus(it.statusEnum()) }
                    .flatMap { it.photoFingerprintIds() }
                    .filter { it.isNotBlank() }
            }
            dismissStore.dismiss(userId, keys)
            // Zeroed at once rather than waiting for the recount that the store change and tick
            // trigger.
            _uiState.update { it.copy(count = 0) }
            bumpRefresh()
        }
    }

    fun onSaveClicked() {
        viewModelScope.launch {
            // Ignores taps while a save runs or the consent sheet is showing, so a save cannot
            // start twice.
            if (_uiState.value.isSaving || consentCoordinator.showSheet.value) return@launch
            if (_uiState.value.count <= 0) return@launch
            if (!consentCoordinator.confirm()) return@launch
            beginSave(forceToPhotos = true)
        }
    }

    private fun bumpRefresh() {
        refreshTick.update { it + 1 }
    }

    private suspend fun beginSave(forceToPhotos: Boolean) {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() }
        if (userId == null) {
            _toastMessage.emit(OriginalSaveBannerToast.Plain("保存到相册失败"))
            return
        }
        // Progress starts from the banner count; the download callback later replaces it with its
        // own batch total.
        val total = _uiState.value.count
        if (total <= 0) return

        _uiState.update {
            it.copy(
                isSaving = true,
                progressCompleted = 0,
                progressTotal = total,
            )
        }
        // Set only by outcomes treated as done; read in finally to zero the count.
        var shouldClearBanner = false
        try {
            runCatching { originalRequestSync.refreshFromServerIfOnline() }
            val result = originalDownloadService.saveAllAvailableOriginals(
                userId = userId,
                forceToPhotos = forceToPhotos,
            ) { done, batchTotal ->
                _uiState.update {
                    it.copy(progressCompleted = done, progressTotal = batchTotal)
                }
            }
            when {
                // Branch order matters. Rate limiting wins, then any mix of saved and failed gives
                // Partial. For example, 3 saved, 1 already saved, 2 failed and 0 expired gives
                // Partial(4, 2).
                result.rateLimited -> {
                    _toastMessage.emit(OriginalSaveBannerToast.RateLimited(result.savedToPhotos))
                }
                (result.failed > 0 || result.expired > 0) && (result.savedToPhotos > 0 || result.alreadySaved > 0) -> {
                    _toastMessage.emit(
                        OriginalSaveBannerToast.Partial(
                            savedCount = result.savedToPhotos + result.alreadySaved,
                            failedCount = result.failed + result.expired,
                        ),
                    )
                }
                // Reached only when nothing failed or expired, so the banner is cleared.
                result.savedToPhotos > 0 || result.alreadySaved > 0 -> {
                    shouldClearBanner = true
                    _toastMessage.emit(OriginalSaveBannerToast.Plain("已保存到系统相册"))
                }
                result.savedToCacheOnly > 0 -> {
                    _toastMessage.emit(OriginalSaveBannerToast.Plain("原图已下载到 App，可稍后保存到相册"))
                }
                result.failed > 0 || result.expired > 0 -> {
                    // The expiry message is used only when every problem was an expiry; any
                    // failure gives the generic failure message.
                    val message = if (result.expired > 0 && result.failed == 0)
                        "原图下载已过期，请重新请求"
                    else
                        "保存到相册失败"
                    _toastMessage.emit(OriginalSaveBannerToast.Plain(message))
                    // Failures clear the banner only when the result asks for it.
                    if (result.shouldClearSaveableBanner) shouldClearBanner = true
                }
                result.totalAttempted == 0 -> {
                    // Nothing was attempted: either everything is already done or work is still pending.
                    val remaining = saveableSummary.totalSaveablePhotoCount(userId)
                    // Mirrors refreshCount, where a count without pending work shows as zero.
                    if (remaining == 0 || !originalDownloadService.hasPendingSaveableWork(userId)) {
                        shouldClearBanner = true
                        _toastMessage.emit(OriginalSaveBannerToast.Plain("已保存到系统相册"))
                    } else {
                        _toastMessage.emit(OriginalSaveBannerToast.Plain("原图还在处理中，请稍后再试"))
                    }
                }
            }
        } finally {
            // Runs on success, exception or cancellation, so isSaving never stays true and blocks
            // later recounts.
            _uiState.update {
                it.copy(
                    isSaving = false,
                    progressCompleted = 0,
                    progressTotal = 0,
                    count = if (shouldClearBanner) 0 else it.count,
                )
            }
            // Now that isSaving is false, the recount replaces the kept count with a fresh one.
            bumpRefresh()
        }
    }

    private suspend fun refreshCount() {
        // Skipped during a save so the count used as the progress total does not change mid-save.
        if (_uiState.value.isSaving) return
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: run {
            _uiState.update { it.copy(count = 0) }
            return
        }
        var n = saveableSummary.totalSaveablePhotoCount(userId)
        // Only show the banner while there is still saveable work pending.
        if (n > 0 && !originalDownloadService.hasPendingSaveableWork(userId)) {
            // For example, 5 saveable photos with no pending work give a count of 0, hiding the
            // banner.
            n = 0
        }
        _uiState.update { it.copy(count = n) }
    }
}
