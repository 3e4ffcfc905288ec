/*
 * Resolves a typed invite code for the AlbumsViewModel join sheet. The code is normalized and
 * stored, the server says what it points to, and the result either shows a family or group
 * preview, opens the album config step, or accepts an album invite at once. The resolved group
 * type is kept on the view model for applyJoinInvite. isJoiningAlbum is set at the start and
 * always cleared in finally.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.feature.common.FamilyJoinErrorHandler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AlbumsViewModel.resolveJoinInvite(
    code: String,
    onAlbumJoined: (AlbumDto) -> Unit,
) {
    val normalized = InviteInputFormat.normalized(code)
    // The normalized code is stored before the network call, so applyJoinInvite later sends
    // exactly this form.
    joinNormalizedCode = normalized
    _uiState.update {
        it.copy(
            isJoiningAlbum = true,
            joinError = null,
            joinInvite = it.joinInvite.copy(error = null),
        )
    }
    try {
        refreshMeConfigured()
        val resolved = repository.resolveInviteCode(normalized)
        when (resolved.type) {
            "group" -> {
                // The group type is kept only for group invites, and applyJoinInvite reads it for
                // "custom".
                joinResolvedGroupType = resolved.groupType
                _uiState.update {
                    it.copy(
                        joinInvite = it.joinInvite.copy(
                            phase = JoinInvitePhase.FamilyPreview,
                            preview = resolved.preview,
                        ),
                    )
                }
            }
            "album" -> {
                // When the server returns no token, the normalized code itself is used as the
                // accept token.
                val token = resolved.token ?: normalized
                val previewBody = resolved.preview
                // When the defaults offer configuration, the config step opens with the album id,
                // which falls back to the resolved target id, and a title that falls back to an
                // empty string.
                if (eventAutoCollectMemberDefaults.shouldOfferJoinConfig(previewBody?.albumType, previewBody?.isMember == true)) {
                    beginAlbumConfig(token, previewBody?.albumId ?: resolved.targetId, previewBody?.albumTitle ?: "")
                } else {
                    // The album is accepted directly with no settings, so no auto-collect settings
                    // are saved.
                    acceptAlbumInvite(token, null, onAlbumJoined)
                }
            }
            else -> _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(error = AlbumsError.Res(InviteJoinCopy.invalidCodeRes())),
                )
            }
        }
    } catch (e: ApiException) {
        // An unauthorized error asks the user to log in, and other API errors use the family join
        // error message.
        if (e.isUnauthorized) {
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(error = AlbumsError.Res(InviteJoinCopy.needLoginRes())),
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(error = AlbumsError.External(FamilyJoinErrorHandler.message(e))),
                )
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _uiState.update {
            it.copy(
                joinInvite = it.joinInvite.copy(error = AlbumsError.Res(InviteJoinCopy.invalidCodeRes())),
            )
        }
    } finally {
        _uiState.update { it.copy(isJoiningAlbum = false) }
    }
}
