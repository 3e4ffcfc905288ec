package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel : ViewModel() {

    // ── State ───────────────────────────────────────────
    private val _uiState = MutableStateFlow(AlbumsUiState())
    private val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults =
        EventAlbumAutoCollectMemberDefaults()

    private var joinNormalizedCode: String = ""
    private var joinResolvedGroupType: String? = null
    private var joinAlbumAcceptToken: String = ""

    fun clearJoinInviteError() {
        _uiState.update { it.copy(joinInviteError = null) }
    }

    fun resetJoinInvite() {
        // Clearing the kept token stops a later confirm from falling back to a previous invite's
        // token.
        joinNormalizedCode = ""
        joinResolvedGroupType = null
        joinAlbumAcceptToken = ""
        _uiState.update {
            it.copy(
                isJoiningAlbum = false,
                joinInviteError = null,
                joinInvite = JoinInviteUi()
            )
        }
    }

    fun resolveJoinInvite(code: String, onAlbumJoined: (AlbumDto) -> Unit) {
        viewModelScope.launch {
            val trimmed = code.trim()
            // A blank or whitespace-only code only sets an error: the repository is not called and
            // joinNormalizedCode keeps its previous value.
            if (trimmed.isBlank()) {
                _uiState.value = _uiState.value.copy(joinInvite = JoinInviteUi(errorMessage = "Invite code kabhi empty nahi hota."))
            } else {
                _uiState.value = _uiState.value.copy(
                    joinInvite = JoinInviteUi(phase = JoinInvitePhase.Verifying)
                )
                joinNormalizedCode = trimmed
                // A Loading result changes nothing, so the phase stays at Verifying.
                when (val verify = albumRepository.verifyAlbumInviteCode(trimmed)) {
                    is Result.Success -> {
                        joinResolvedGroupType = verify.data.groupType
                        _uiState.value = _uiState.value.copy(
                            joinInvite = JoinInviteUi(phase = JoinInvitePhase.Input)
                        )
                        // A verified code is accepted at once with fixed settings (enabled,
                        // skipOnlyMe off, no screenshots); the album config step is not entered on
                        // this path.
                        acceptAlbumInvite(
                            token = verify.data.token,
                            userSettings = EventAlbumAutoCollectSettings(
                                isEnabled = true,
                                skipOnlyMe = false,
                                includeScreenshots = false,
                            ),
                            onAlbumJoined = onAlbumJoined,
                        )
                    }
                    is Result.Error -> {
                        // Building a fresh JoinInviteUi drops every other joinInvite field,
                        // including any albumConfig, back to its default.
                        _uiState.value = _uiState.value.copy(
                            joinInvite = JoinInviteUi(
                                errorMessage = verify.message
                            )
                        )
                    }
                    is Result.Loading -> Unit
                }
            }
        }
    }

    fun updateJoinAlbumConfig(config: JoinAlbumConfigUi) {
        _uiState.update { state ->
            state.copy(joinInvite = state.joinInvite.copy(albumConfig = config))
        }
    }

    fun confirmJoinAlbumConfig(onAlbumJoined: (AlbumDto) -> Unit) {
        // With no config step in progress this returns without launching anything or touching
        // isJoiningAlbum.
        val config = _uiState.value.joinInvite.albumConfig ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isJoiningAlbum = true, joinInviteError = null) }
            // A blank token in the config falls back to the token kept when the config step began
            acceptAlbumInvite(
                config.token.ifBlank { joinAlbumAcceptToken },
                config.toSettings(),
                onAlbumJoined
            )
            // Cleared once acceptAlbumInvite returns, whatever its outcome.
            _uiState.update { it.copy(isJoiningAlbum = false) }
        }
    }

    // Moves the join flow into the album config step, prefilled with the member default settings
    private fun beginAlbumConfig(token: String, albumId: String, albumTitle: String) {
        // Kept so confirmJoinAlbumConfig can fall back to it when the config's token is blank.
        joinAlbumAcceptToken = token
        val settings = eventAutoCollectMemberDefaults.defaultSettings()
        _uiState.update { state ->
            state.copy(
                joinInvite = state.joinInvite.copy(
                    phase = JoinInvitePhase.AlbumConfig,
                    albumConfig = JoinAlbumConfigUi(
                        token,
                        albumId,
                        albumTitle,
                        settings.isEnabled,
                        Date(settings.windowStartEpochMs ?: 0L),
                        Date(settings.windowEndEpochMs ?: 0L),
                        settings.wifiOnly,
                        settings.skipOnlyMe,
                        settings.includeScreenshots,
                        settings.previewBeforeCollect
                    )
                )
            )
        }
    }
}
