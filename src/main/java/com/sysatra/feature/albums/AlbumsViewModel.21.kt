package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.FamilyJoinErrorHandler
import com.sysatra.feature.common.QuotaErrorHandler
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val repository: SysaTraRepository,
    private val systemMediaAlbumRepository: SystemMediaAlbumRepository,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())

    // ── Join invites ───────────────────────────────────────────────────────────

    fun cancelPendingJoinInvite() {
        // Does nothing when no join request is pending.
        val request = _uiState.value.joinInvite.pending ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isJoinLoading = true) }
            try {
                repository.cancelJoinRequest(request.groupId, request.requestId)
                _uiState.update {
                    it.copy(
                        joinInvite = it.joinInvite.copy(
                            phase = JoinInvitePhase.Input,
                            waitingContent = null,
                            pending = null,
                        ),
                    )
                }
            } catch (e: Exception) {
                // On failure the pending request and phase stay unchanged, so cancelling can be
                // retried.
                _uiState.update {
                    it.copy(error = AlbumsError.External(FamilyJoinErrorHandler.message(e)))
                }
            } finally {
                // Clears the loading flag on success and failure alike.
                _uiState.update { it.copy(isJoinLoading = false) }
            }
        }
    }

    private suspend fun acceptAlbumInvite(
        token: String,
        userSettings: EventAlbumAutoCollectSettings?,
        onAlbumJoined: (AlbumDto) -> Unit,
    ) {
        try {
            val response = repository.acceptAlbumInvite(token)
            val albumType = response.type
            // Settings are stored only when the user supplied them. A missing album type counts as
            // a non-event album, while the placeholder below treats it as "user".
            if (userSettings != null) {
                eventAutoCollectSettingsStore.save(
                    settings = userSettings,
                    scopeId = response.albumId,
                    isEventAlbum = albumType == "event",
                )
                // Runs after the save so the coordinator sees the new scope's settings.
                eventAlbumAutoCollectCoordinator.syncDateRules()
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
            }
            // Refresh first so the lookup below can find the joined album in displayAlbums. If it
            // is not there yet, a placeholder built from the invite response is opened, with zero
            // counts and empty timestamps.
            refresh()
            // Fall back to a placeholder album built from the invite response.
            val opened = _uiState.value.displayAlbums.find { it.id == response.albumId } ?: AlbumDto(
                response.albumId,
                null,
                response.title,
                albumType ?: "user",
                "friends",
                "none",
                0,
                0,
                0,
                response.ownerUserId,
                createdAt = "",
                updatedAt = "",
            )
            val toast = AlbumsToast.Res(
                InviteJoinCopy.joinedAlbumNoticeRes(),
                listOf(response.title),
            )
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(notice = toast),
                    toast = toast,
                )
            }
            // The pause lets the joined notice and toast show before the caller navigates away and
            // resetJoinInvite clears the notice.
            delay(1200)
            onAlbumJoined(opened)
            resetJoinInvite()
        } catch (e: ApiException) {
            // A shared-album quota error from the invitee's owner takes priority over the member
            // quota check. If neither matches, the generic join message is shown.
            val sharedAlbumQuotaError = QuotaErrorHandler.handleInviteeOwnerSharedAlbumQuota(e)
            val quotaError = sharedAlbumQuotaError ?: QuotaErrorHandler.handleMemberQuota(
                e,
                QuotaErrorHandler.MemberQuotaContext.FriendsInvite,
                memberQuotaHints(),
            )
            _uiState.update {
                it.copy(
                    error = AlbumsError.External(quotaError ?: FamilyJoinErrorHandler.message(e)),
                )
            }
        } catch (_: Exception) {
            _uiState.update {
                it.copy(
                    error = AlbumsError.Res(InviteJoinCopy.invalidCodeRes()),
                )
            }
        }
    }

    // ── System albums ──────────────────────────────────────────────────────────

    fun loadSystemAlbums() {
        _uiState.update { it.copy(systemAlbums = systemMediaAlbumRepository.listUserAlbums()) }
    }
}
