package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.FamilyJoinErrorHandler
import com.sysatra.feature.common.QuotaErrorHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val repository: SysaTraRepository,
    private val authTokenStore: AuthTokenStore,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())
    private var joinNormalizedCode = ""
    private var joinResolvedGroupType: String? = null

    fun applyJoinInvite(message: String, onFinished: () -> Unit) {
        viewModelScope.launch {
            // Clears any earlier error so that only the outcome of this attempt is shown.
            _uiState.update { it.copy(joinLoading = true, error = null) }
            try {
                // A blank or whitespace-only message is sent as null rather than as an empty
                // string.
                val response = repository.applyJoinFamily(
                    joinNormalizedCode,
                    message.trim().ifBlank { null },
                )
                // "custom" marks a group; anything else is a family
                val isGroup = joinResolvedGroupType == "custom"
                when (response.status) {
                    "joined" -> {
                        val group = response.group
                        // Only a family is saved to the token store; a joined custom group never
                        // replaces the saved family. A missing requireApproval is stored as true.
                        if (group != null && !isGroup) {
                            authTokenStore.saveFamily(
                                FamilySummary(
                                    group.id,
                                    group.name,
                                    group.inviteCode,
                                    group.memberCount,
                                    group.ownerId,
                                    group.requireApproval ?: true,
                                ),
                            )
                        }
                        val toast = AlbumsToast.Res(
                            if (isGroup) InviteJoinCopy.joinedGroupRes() else InviteJoinCopy.joinedFamilyRes(),
                        )
                        // The same toast goes on both the join sheet and the screen state.
                        _uiState.update {
                            it.copy(
                                joinInvite = it.joinInvite.copy(infoToast = toast),
                                infoToast = toast,
                            )
                        }
                        refresh()
                        // Waits 1200 ms after posting the toast before calling onFinished.
                        // resetJoinInvite runs only after that.
                        delay(1200L)
                        onFinished()
                        resetJoinInvite()
                    }
                    "pending" -> {
                        val joinRequest = response.joinRequest
                        // Prefers the server's preview, then the locally loaded preview. Falls
                        // back to an empty string if neither has a value.
                        val name = response.groupPreview?.name
                            ?: _uiState.value.joinInvite.preview?.name
                            ?: ""
                        val groupId = response.groupPreview?.resolvedGroupId
                            ?: _uiState.value.joinInvite.preview?.resolvedGroupId
                            ?: ""
                        // A pending group join finishes at once with a toast. A pending family
                        // join shows the Pending phase only when a joinRequest came back;
                        // otherwise the state is left as it was.
                        if (isGroup) {
                            _uiState.update {
                                it.copy(infoToast = AlbumsToast.Res(R.string.albums_join_pending_approval))
                            }
                            onFinished()
                            resetJoinInvite()
                        } else if (joinRequest != null) {
                            _uiState.update {
                                it.copy(
                                    joinInvite = it.joinInvite.copy(
                                        phase = JoinInvitePhase.Pending,
                                        pending = JoinPendingUi(groupId, name, joinRequest.id),
                                        infoToast = null,
                                    ),
                                )
                            }
                        }
                    }
                    else -> {
                        // Any status other than joined or pending is treated as a failure.
                        _uiState.update {
                            it.copy(error = AlbumsError.External("加入失败，请稍后重试。"))
                        }
                    }
                }
            } catch (e: ApiException) {
                val context = if (joinResolvedGroupType == "custom") {
                    QuotaErrorHandler.MemberQuotaContext.GroupMembers
                } else {
                    QuotaErrorHandler.MemberQuotaContext.FamilyMembers
                }
                // Quota errors get a member-quota message for the group or family context; all
                // other API errors fall back to the generic join message.
                val quotaMessage = QuotaErrorHandler.handleMemberQuota(e, context, memberQuotaHints())
                _uiState.update {
                    it.copy(
                        error = if (quotaMessage != null) {
                            AlbumsError.External(quotaMessage)
                        } else {
                            AlbumsError.External(FamilyJoinErrorHandler.message(e))
                        },
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = AlbumsError.External(FamilyJoinErrorHandler.message(e)))
                }
            } finally {
                // Runs on every path, including after the joined delay, so the spinner is always
                // cleared.
                _uiState.update { it.copy(joinLoading = false) }
            }
        }
    }
}
