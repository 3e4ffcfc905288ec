/*
 * Backs the detail screen for one custom group, whose id comes from saved state, by keeping a
 * single UI state flow that every method changes through `update`. `refresh` builds that state
 * from the user's group list, the group's members and, for admins only, its pending join requests.
 * Most write actions run inside `mutate` or `mutateMemberOp`, which set the loading flag, run a
 * repository call and turn a failure into a notice or a request to navigate back. After a write,
 * the code either calls `refresh` again or applies the returned group summary with `applyGroup`.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.FamilyPendingJoinLogic
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CustomGroupDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
) : ViewModel() {
    /**
     * A missing `groupId` becomes an empty string, and `refresh` then asks to navigate back
     * without calling the repository.
     */
    private val groupId: String = savedStateHandle.get<String>("groupId").orEmpty()

    private val _uiState = MutableStateFlow(CustomGroupDetailUiState())
    val uiState: StateFlow<CustomGroupDetailUiState> = _uiState.asStateFlow()

    fun refresh() {
        if (groupId.isBlank()) {
            _uiState.update { it.copy(shouldNavigateBack = true) }
            return
        }
        viewModelScope.launch {
            try {
                // The spinner shows only while nothing is loaded yet, so a later refresh keeps the
                // current lists on screen while it reloads.
                if (_uiState.value.members.isEmpty() && _uiState.value.pendingRequests.isEmpty()) {
                    _uiState.update { it.copy(isLoading = true, notice = null) }
                }
                val userId = tokenStore.getUserId()
                val displayName = tokenStore.getDisplayName()
                // The group is found by searching the user's own groups, so a group that is no
                // longer listed is treated as lost and the screen navigates back.
                val group = repository.listMyGroups().firstOrNull { it.id == groupId }
                if (group == null) {
                    _uiState.update { it.copy(isLoading = false, shouldNavigateBack = true) }
                    return@launch
                }
                val members = FamilyPendingJoinLogic.alignedMembers(repository.listGroupMembers(groupId), group.ownerId)
                // The user counts as an admin if they own the group or if their own member row has
                // the role "admin".
                val isAdmin = group.ownerId == userId || members.any { it.userId == userId && it.role == "admin" }
                // Join requests are only loaded for admins; a failed load shows none.
                val pending = if (isAdmin) {
                    runCatching { repository.listJoinRequests(groupId) }.getOrDefault(emptyList())
                        .filter { it.status == "pending" }
                } else {
                    emptyList()
                }
                // Only a MemberGone notice is kept. `mutateMemberOp` sets it right after starting
                // this refresh, so it stays visible when the reload finishes, while any other
                // notice is cleared.
                _uiState.update {
                    it.copy(
                        group = group,
                        currentUserId = userId,
                        currentDisplayName = displayName,
                        members = members,
                        pendingRequests = pending,
                        isLoading = false,
                        membersLoaded = true,
                        notice = it.notice.takeIf { current -> current == CustomGroupNotice.MemberGone },
                        requireApproval = group.requireApproval,
                    )
                }
            } catch (throwable: Throwable) {
                // Losing membership navigates back. Any other failure shows LoadFailed and leaves
                // the lists that were already loaded.
                if (throwable.isMembershipLoss()) {
                    _uiState.update { it.copy(isLoading = false, shouldNavigateBack = true) }
                } else {
                    _uiState.update { it.copy(isLoading = false, notice = CustomGroupNotice.LoadFailed) }
                }
            }
        }
    }

    fun approveRequest(requestId: String) {
        mutate {
            repository.approveJoinRequest(groupId, requestId)
            // `refresh` starts its own coroutine, so `mutate` may clear the loading flag before
            // the reload has finished.
            refresh()
        }
    }

    fun rejectRequest(requestId: String) {
        mutate {
            repository.rejectJoinRequest(groupId, requestId)
            refresh()
        }
    }

    fun removeMember(userId: String) {
        // This runs through `mutateMemberOp`, so if the member no longer exists, the screen
        // reloads and shows MemberGone instead of a generic failure.
        mutateMemberOp {
            repository.removeGroupMember(groupId, userId)
            refresh()
        }
    }

    fun updateMemberRole(userId: String, role: String) {
        // The snapshot is taken before the role is changed locally, so a rollback restores the
        // roles from before the change.
        val previous = _uiState.value.members
        // Show the new role right away; the previous list is restored if the request fails.
        _uiState.update {
            it.copy(
                members = it.members.map { member ->
                    if (member.userId == userId) member.copy(role = role) else member
                },
                notice = null,
            )
        }
        mutateMemberOp(rollbackMembers = previous) {
            repository.updateMemberRole(groupId, userId, role)
            refresh()
        }
    }

    fun leaveGroup() {
        mutate {
            repository.leaveGroup(groupId)
            // There is no refresh after leaving, because the user is no longer a member and the
            // screen closes.
            _uiState.update { it.copy(shouldNavigateBack = true) }
        }
    }

    fun dissolveGroup() {
        mutate {
            repository.dissolveGroup(groupId)
            _uiState.update { it.copy(shouldNavigateBack = true) }
        }
    }

    fun resetInviteCode() {
        mutate {
            val updated = repository.resetGroupInviteCode(groupId)
            // The returned summary is applied directly and the members are not fetched again.
            applyGroup(updated)
        }
    }

    fun renameGroup(name: String) {
        val trimmed = name.trim()
        // The call does nothing for blank or unchanged names. For example, "  Team " trims to
        // "Team", and if the group is already called "Team", no request is sent.
        if (trimmed.isBlank() || trimmed == _uiState.value.group?.name) return
        mutate {
            val updated = repository.updateGroupName(groupId, trimmed)
            applyGroup(updated)
        }
    }

    fun setRequireApproval(enabled: Boolean) {
        // This bypasses `mutate`, so no spinner is shown. On any failure, including loss of
        // membership, the old value is restored and ActionFailed is shown, with no navigation
        // back.
        val previous = _uiState.value.requireApproval
        _uiState.update { it.copy(requireApproval = enabled) }
        viewModelScope.launch {
            runCatching { applyGroup(repository.updateGroupRequireApproval(groupId, enabled)) }
                .onFailure {
                    _uiState.update { state ->
                        state.copy(
                            requireApproval = previous,
                            notice = CustomGroupNotice.ActionFailed,
                        )
                    }
                }
        }
    }

    fun setInviteCodeEnabled(enabled: Boolean) {
        mutate {
            // This uses the same repository call as `setInviteExpiryDays` and differs only in
            // which named argument it passes.
            val updated = repository.updateGroupInviteControls(
                groupId = groupId,
                enabled = enabled,
            )
            applyGroup(updated)
        }
    }

    fun setInviteExpiryDays(days: Int) {
        mutate {
            val updated = repository.updateGroupInviteControls(
                groupId = groupId,
                expiresInDays = days,
            )
            applyGroup(updated)
        }
    }

    fun transferOwnership(newOwnerId: String) {
        mutateMemberOp {
            // Applying the returned group first realigns the current members to the new owner at
            // once. The refresh that follows then reloads the members and their roles.
            val updated = repository.transferOwnership(groupId, newOwnerId)
            applyGroup(updated)
            refresh()
        }
    }

    private fun applyGroup(updated: GroupSummaryDto) {
        _uiState.update {
            // The members already held are realigned to the owner id in the summary, which may
            // have changed, without fetching them again.
            val alignedMembers = FamilyPendingJoinLogic.alignedMembers(it.members, updated.ownerId)
            it.copy(
                group = updated,
                members = alignedMembers,
                requireApproval = updated.requireApproval,
                notice = null,
            )
        }
    }

    /**
     * Every Throwable thrown by `block` is caught. Membership loss navigates back, and every other
     * error shows ActionFailed, with no rollback of local changes.
     */
    private fun mutate(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, notice = null) }
                block()
                _uiState.update { it.copy(isLoading = false) }
            } catch (throwable: Throwable) {
                if (throwable.isMembershipLoss()) {
                    _uiState.update { it.copy(isLoading = false, shouldNavigateBack = true) }
                } else {
                    _uiState.update { it.copy(isLoading = false, notice = CustomGroupNotice.ActionFailed) }
                }
            }
        }
    }

    /**
     * This works like `mutate`, but it handles a missing target member separately and can restore
     * a members list saved before an optimistic change.
     */
    private fun mutateMemberOp(
        rollbackMembers: List<GroupMemberDto>? = null,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, notice = null) }
                block()
                _uiState.update { it.copy(isLoading = false) }
            } catch (throwable: Throwable) {
                when {
                    // This case is checked first, so an ApiException that is both member-not-found
                    // and not-family-member leads to a reload and MemberGone, not to navigating
                    // back.
                    throwable is ApiException && throwable.isMemberNotFound -> {
                        refresh()
                        _uiState.update { it.copy(isLoading = false, notice = CustomGroupNotice.MemberGone) }
                    }
                    throwable.isMembershipLoss() -> {
                        _uiState.update { it.copy(isLoading = false, shouldNavigateBack = true) }
                    }
                    else -> {
                        // Members are reverted only when `rollbackMembers` was passed, which in
                        // this class happens only in `updateMemberRole`; otherwise the list is
                        // left as it is.
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                notice = CustomGroupNotice.ActionFailed,
                                members = rollbackMembers ?: state.members,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only an ApiException with `isNotFamilyMember` set counts as loss of membership; any other
     * throwable returns false.
     */
    private fun Throwable.isMembershipLoss(): Boolean {
        val apiException = this as? ApiException ?: return false
        return apiException.isNotFamilyMember
    }
}
