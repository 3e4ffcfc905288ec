/*
 * Runs the shared-albums screen, which has three routes: an onboarding gate, the album list with
 * unseen-photo counts, and an inbox of original-photo requests grouped as pending, history and
 * sent. All screen data lives in one MutableStateFlow, and each change copies the state through
 * update. Most public actions start a coroutine in viewModelScope, call the repository or one of
 * the original-photo services, and then reload the inbox through openInbox or loadInbox. Album
 * lifecycle events from the bus reload the album list unless the gate is showing.
 */
package com.sysatra.feature.shared

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestRespondPolicy
import com.sysatra.core.model.RespondOriginalRequestBody
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SharedAlbumsViewModel @Inject constructor(
    private val originalSaveConsentCoordinator: OriginalSaveConsentCoordinator,
    private val repository: SharedAlbumRepository,
    private val unseenStore: SharedAlbumUnseenStore,
    private val onboardingStore: OnboardingStore,
    private val messageStore: InAppMessageStore,
    private val albumLifecycleEventBus: AlbumLifecycleEventBus,
    private val originalRequestStore: OriginalRequestStore,
    private val originalUploadService: OriginalUploadService,
    private val familyOriginalAutoConsentResponder: FamilyOriginalAutoConsentResponder,
    private val originalDownloadService: OriginalDownloadService,
    private val originalDownloadProgressStore: OriginalDownloadProgressStore,
) : ViewModel() {

    /**
     * The only writable copy of the screen state; every change below goes through update with
     * copy, so fields an action doesn't touch keep their values.
     */
    private val _uiState = MutableStateFlow(SharedAlbumsUiState())
    val uiState: StateFlow<SharedAlbumsUiState> = _uiState.asStateFlow()

    /**
     * Passed straight through from the progress store and never merged into uiState, so the UI
     * must collect it on its own.
     */
    val saveProgress = originalDownloadProgressStore.requestSaves

    init {
        // This collector lives as long as the ViewModel. Each matched event triggers a full list
        // reload rather than a targeted change.
        viewModelScope.launch {
            albumLifecycleEventBus.events.collect { event ->
                when (event) {
                    is AlbumLifecycleEvent.SharingEnded,
                    is AlbumLifecycleEvent.AlbumDeleted,
                    is AlbumLifecycleEvent.ParticipantRemoved,
                    is AlbumLifecycleEvent.PhotosChanged,
                    is AlbumLifecycleEvent.ContributorPermissionRevoked -> {
                        // While the gate is showing, no list load should happen; the list is first
                        // loaded by the check below or by completeGate.
                        if (_uiState.value.route != SharedAlbumRoute.Gate) {
                            refresh()
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            // The route comes from the stored gate flag, and the first list load only happens when
            // the gate was already completed.
            val sharedGateDone = onboardingStore.isSharedGateCompleted()
            _uiState.update {
                it.copy(route = if (sharedGateDone) SharedAlbumRoute.List else SharedAlbumRoute.Gate)
            }
            if (sharedGateDone) {
                refresh()
            }
        }
    }

    /**
     * The flag is saved before the route changes, so a later launch opens the list directly.
     */
    fun completeGate() {
        viewModelScope.launch {
            onboardingStore.markSharedGateCompleted()
            _uiState.update { it.copy(route = SharedAlbumRoute.List) }
            refresh()
        }
    }

    /**
     * Each call starts its own coroutine, so overlapping calls run at the same time and the last
     * one to finish sets the albums.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Makes one list call plus one detail call per album, in sequence; for example, 3
                // albums means 4 repository calls. If any call throws, the whole refresh fails.
                val fixture = repository.listSharedAlbums()
                fixture.albums.forEach { album ->
                    val detail = repository.getSharedAlbumDetail(album.id)
                    // Photos are registered before counts are computed, so newly arrived photos
                    // count as unseen in this same refresh.
                    unseenStore.registerItems(album.id, detail.photos)
                }
                val counts = unseenStore.computeCountsForAlbums(
                    fixture.albums.map { it.id },
                    fixture.currentUserId,
                )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        albums = fixture.albums,
                        unseenCountsByAlbum = counts,
                        currentUserId = fixture.currentUserId,
                    )
                }
            } catch (e: Exception) {
                // On failure the previously loaded albums stay on screen, and only the error and
                // the loading flag change.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = SharedError.Res(R.string.shared_load_failed),
                    )
                }
            }
        }
    }

    /**
     * Only Inbox steps back to List; any other route returns the same state unchanged.
     */
    fun navigateBack() {
        _uiState.update {
            when (it.route) {
                SharedAlbumRoute.Inbox -> it.copy(route = SharedAlbumRoute.List)
                else -> it
            }
        }
    }

    fun openInbox() {
        viewModelScope.launch {
            // The route switches first, so the inbox shows its old lists until loading finishes,
            // and no refreshing spinner is set.
            _uiState.update { it.copy(route = SharedAlbumRoute.Inbox) }
            loadInbox(showRefreshing = false)
        }
    }

    fun refreshInbox() {
        viewModelScope.launch {
            loadInbox(showRefreshing = true)
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    /**
     * If cancelling fails, the inbox is still reloaded but no toast is shown. openInbox starts its
     * own coroutine, so the toast can appear before the reload finishes.
     */
    fun cancelSentRequest(requestId: String) {
        viewModelScope.launch {
            try {
                repository.cancelSentRequest(requestId)
            } catch (e: Exception) {
                openInbox()
                return@launch
            }
            openInbox()
            _uiState.update {
                it.copy(toast = SharedToast.Res(OriginalRequestCopy.cancelledToastRes()))
            }
        }
    }

    fun saveSentOriginalsToPhotos(requestId: String) {
        viewModelScope.launch {
            // Stops unless the user gives save consent; it also does nothing if the request is no
            // longer in the sent list.
            if (!originalSaveConsentCoordinator.confirm()) return@launch
            val request = _uiState.value.inboxSent.find { it.requestId == requestId } ?: return@launch
            _uiState.update {
                it.copy(inboxSent = it.inboxSent.map { sent ->
                    if (sent.requestId == requestId) {
                        // Marks the request as downloading before the save runs, so the UI
                        // reflects it during the long call.
                        sent.copy(status = "DOWNLOADING".lowercase())
                    } else {
                        sent
                    }
                })
            }
            val result = originalDownloadService.saveRequestOriginalsToPhotos(request)
            // Replaces only this request with the stored copy. If the store doesn't have it, the
            // current list is kept, including the downloading status set above.
            val refreshedSent = originalRequestStore.allRequests()
                .find { it.requestId == requestId }
                ?.let { updated ->
                    _uiState.value.inboxSent.map { sent ->
                        if (sent.requestId == requestId) updated else sent
                    }
                }
                ?: _uiState.value.inboxSent
            val saveable = saveableSentRequestIds(refreshedSent)
            _uiState.update {
                it.copy(
                    inboxSent = refreshedSent,
                    inboxSaveableRequestIds = saveable,
                    toast = when {
                        // The checks run in order, so the first match wins. For example,
                        // rate-limited with 2 saved gives the partial toast with the count 2;
                        // missingCache 3 with nothing saved or failed gives the cache-only toast;
                        // 1 saved and 1 failed gives the failure toast, because failures are
                        // checked before success.
                        result.rateLimited && result.savedToPhotos > 0 -> SharedToast.Res(
                            OriginalRequestCopy.saveRateLimitedPartialRes(),
                            listOf(result.savedToPhotos),
                        )
                        result.rateLimited -> SharedToast.Res(
                            OriginalRequestCopy.saveRateLimitedRes(),
                        )
                        result.missingCache > 0 && result.failed == 0 && result.savedToPhotos == 0 ->
                            SharedToast.Res(OriginalRequestCopy.saveToPhotosCacheOnlyRes())
                        result.failed > 0 || result.missingCache > 0 ->
                            SharedToast.Res(OriginalRequestCopy.saveToPhotosFailedRes())
                        result.savedToPhotos > 0 || result.alreadySaved > 0 ->
                            SharedToast.Res(OriginalRequestCopy.saveToPhotosSuccessRes())
                        else -> SharedToast.Res(OriginalRequestCopy.saveToPhotosFailedRes())
                    },
                )
            }
        }
    }

    /**
     * Keeps the ids for which canSaveRequestToPhotos returns true, asking once per request in
     * sequence.
     */
    private suspend fun saveableSentRequestIds(sent: List<OriginalRequestDto>): Set<String> {
        return sent.mapNotNull { request ->
            request.requestId.takeIf { originalDownloadService.canSaveRequestToPhotos(request) }
        }.toSet()
    }

    fun approveRequest(requestId: String, approvedPhotoIds: List<String> = emptyList()) {
        viewModelScope.launch {
            // Requested ids come from the pending entry, or are empty if it is gone. When the
            // policy returns no body, the call stops with no network request and no inbox reload.
            val pending = _uiState.value.inboxPending.find { it.requestId == requestId }
            val requestedIds = pending?.photoFingerprintIds().orEmpty()
            val body = OriginalRequestRespondPolicy.body(requestedIds, approvedPhotoIds)
                ?: return@launch
            try {
                repository.respondToRequest(requestId, body)
            } catch (e: Exception) {
                openInbox()
                return@launch
            }
            (originalRequestStore.allRequests().find { it.requestId == requestId } ?: pending)
                ?.let { originalUploadService.enqueueAndScheduleDrain(it) }
            // The message is only written when the pending snapshot existed, using the fallback
            // title if it has none.
            pending?.let {
                messageStore.appendOriginalRequestApproved(
                    requestId = requestId,
                    albumId = it.albumId,
                    albumTitle = it.albumTitle ?: DEFAULT_ALBUM_TITLE,
                    photographerName = SELF_PHOTOGRAPHER_NAME,
                )
            }
            openInbox()
        }
    }

    /**
     * Sends action "reject" with the given reason, which defaults to "privacy".
     */
    fun rejectRequest(requestId: String, reason: String = "privacy") {
        viewModelScope.launch {
            try {
                repository.respondToRequest(
                    requestId,
                    RespondOriginalRequestBody(action = "reject", rejectionReason = reason),
                )
            } catch (e: Exception) {
                openInbox()
                return@launch
            }
            // Reads the pending list from before the reload, so it runs ahead of openInbox, which
            // replaces that list.
            _uiState.value.inboxPending.find { it.requestId == requestId }?.let {
                messageStore.appendOriginalRequestRejected(
                    requestId = requestId,
                    albumId = it.albumId,
                    albumTitle = it.albumTitle ?: DEFAULT_ALBUM_TITLE,
                    photographerName = SELF_PHOTOGRAPHER_NAME,
                )
            }
            openInbox()
        }
    }

    fun retryUpload(requestId: String) {
        viewModelScope.launch {
            // Looks in the store first, then in the loaded history; if neither has the id, nothing
            // happens.
            val request = originalRequestStore.allRequests().firstOrNull { it.requestId == requestId }
                ?: _uiState.value.inboxHistory.find { it.requestId == requestId }
                ?: return@launch
            originalUploadService.retryUpload(request)
            _uiState.update {
                it.copy(
                    toast = SharedToast.Res(OriginalRequestCopy.retryUploadStartedRes()),
                )
            }
            // Runs in this same coroutine, unlike openInbox, so the reload finishes before this
            // coroutine completes.
            loadInbox(showRefreshing = false)
        }
    }

    /**
     * Suspends in the caller's coroutine; only showRefreshing=true turns on the refreshing flag.
     */
    private suspend fun loadInbox(showRefreshing: Boolean) {
        if (showRefreshing) {
            _uiState.update { it.copy(isInboxRefreshing = true) }
        }
        runCatching { repository.listOriginalRequests() }
            .onSuccess { fixture ->
                val sentWithContributorActions = fixture.sent
                // Saveable ids are recomputed from the freshly loaded sent list on every load.
                val saveable = saveableSentRequestIds(sentWithContributorActions)
                _uiState.update {
                    it.copy(
                        inboxPending = fixture.pending,
                        inboxHistory = fixture.history,
                        inboxSent = sentWithContributorActions,
                        inboxSaveableRequestIds = saveable,
                        isInboxRefreshing = false,
                    )
                }
            }
            .onFailure {
                // On failure the old pending, history and sent lists stay, and only the refreshing
                // flag is cleared.
                _uiState.update { it.copy(isInboxRefreshing = false) }
            }
        // Both steps run after either result, once state is updated; an exception here reaches the
        // caller's coroutine.
        familyOriginalAutoConsentResponder.processFamilyPending()
        originalUploadService.resumeAndDrainPhotographerUploads()
    }

    /**
     * Used when writing approve and reject messages: a fallback album title and the photographer
     * name given for the current user.
     */
    private companion object {
        private const val DEFAULT_ALBUM_TITLE = "相册"
        private const val SELF_PHOTOGRAPHER_NAME = "你"
    }
}
