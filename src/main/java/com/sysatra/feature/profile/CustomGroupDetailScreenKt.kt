/*
 * Provides the pieces of a custom group's detail screen: a join-request card, the rule for
 * selecting a member, and the confirm and cancel buttons for the leave, dissolve, invite-reset,
 * rename, role-change and ownership-transfer dialogs. The caller owns every dialog's open state
 * and passes it in, either as a MutableState<Boolean> or as a MutableState<GroupMemberDto?> where
 * null means closed. Confirm buttons close their dialog first and then call one
 * CustomGroupDetailViewModel action. Cancel buttons only close it. Transfer runs in two steps: a
 * sheet tap hides the sheet and sets pendingTransfer, then the confirm button clears it and calls
 * transferOwnership.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto

/**
 * Sets any Boolean visibility holder to true; the dismiss helpers below do the reverse for one
 * dialog each.
 */
private fun show(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Has no state of its own; approve and reject just pass item.id to the view model, and what
 * happens to the card afterwards is up to that view model.
 */
@Composable
internal fun JoinRequestItem(
    item: FamilyJoinRequestDto,
    viewModel: CustomGroupDetailViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A full-width 4dp strip in the warning colour, with 2dp rounded corners, drawn above the
        // requester's name.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(SysaTraColors.warning, RoundedCornerShape(2.dp)),
        )
        // Only a null displayName falls back to the generic string; an empty or blank name is
        // shown as is.
        Text(
            text = item.displayName ?: stringResource(R.string.groups_detail_member_fallback),
            style = MaterialTheme.typography.bodyLarge,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.Medium,
        )
        // The message line is left out when the message is null or blank, so "   " adds no row.
        item.message?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button gets weight(1f) and a 44 height, so the two split the row in equal
            // halves.
            SysaTraPrimaryButton(
                onClick = { viewModel.approveRequest(item.id) },
                modifier = Modifier.weight(1f),
                height = 44,
                fillMaxWidth = false,
            ) {
                Text(stringResource(R.string.groups_detail_join_request_approve))
            }
            SysaTraSecondaryOutlinedButton(
                onClick = { viewModel.rejectRequest(item.id) },
                modifier = Modifier.weight(1f),
                height = 44,
                fillMaxWidth = false,
            ) {
                Text(stringResource(R.string.groups_detail_join_request_reject))
            }
        }
    }
}

// A member can be opened by managers, or by the member themself.
internal fun onMemberClick(
    canManage: Boolean,
    currentUserId: String?,
    selectedMember: MutableState<GroupMemberDto?>,
    member: GroupMemberDto,
) {
    // Example: canManage false, currentUserId "u1", member.userId "u2" gives no match, so nothing
    // is selected and any earlier selection stays.
    if (canManage || member.userId == currentUserId) {
        selectedMember.value = member
    }
}

// Opens the leave-group confirmation dialog.
private fun showLeaveDialog(state: MutableState<Boolean>) {
    state.value = true
}

private fun dismissLeaveDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun LeaveGroupButton(model: CustomGroupDetailViewModel, state: MutableState<Boolean>) {
    // Only model is a remember key, so the cached lambda keeps the state holder it first captured;
    // pass the same holder on every recomposition. The dialog closes before leaveGroup is called.
    val leave = remember(model) { { state.value = false; model.leaveGroup() } }
    TextButton(onClick = leave) { Text(stringResource(R.string.groups_detail_leave_confirm)) }
}

@Composable
private fun CancelLeaveButton(state: MutableState<Boolean>) {
    // With no keys, this lambda is built once and reused for the life of this call site.
    val close = remember { { state.value = false } }
    TextButton(onClick = close) { Text(stringResource(R.string.groups_detail_cancel)) }
}

private fun dismissDissolveDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun DissolveGroupButton(model: CustomGroupDetailViewModel, state: MutableState<Boolean>) {
    // Same pattern as the leave button: it closes the dialog, then calls dissolveGroup once per
    // tap.
    val dissolve = remember(model) { { state.value = false; model.dissolveGroup() } }
    TextButton(onClick = dissolve) { Text(stringResource(R.string.groups_detail_dissolve_confirm)) }
}

@Composable
private fun CancelDissolveButton(state: MutableState<Boolean>) {
    val close = remember { { state.value = false } }
    TextButton(onClick = close) { Text(stringResource(R.string.groups_detail_cancel)) }
}

private fun dismissResetDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ResetInviteCodeButton(model: CustomGroupDetailViewModel, state: MutableState<Boolean>) {
    // Same pattern: it closes the dialog, then calls resetInviteCode.
    val reset = remember(model) { { state.value = false; model.resetInviteCode() } }
    TextButton(onClick = reset) { Text(stringResource(R.string.groups_detail_invite_reset_confirm)) }
}

@Composable
private fun CancelResetButton(state: MutableState<Boolean>) {
    val close = remember { { state.value = false } }
    TextButton(onClick = close) { Text(stringResource(R.string.groups_detail_cancel)) }
}

private fun dismissRenameDialog(state: MutableState<Boolean>) {
    state.value = false
}

// Applies the new name, then closes the rename dialog.
private fun renameGroup(model: CustomGroupDetailViewModel, state: MutableState<Boolean>, name: String) {
    model.renameGroup(name)
    state.value = false
}

// Clears the selected member, closing its dialog.
private fun dismissMemberDialog(state: MutableState<GroupMemberDto?>) {
    state.value = null
}

@Composable
private fun MemberName(dto: GroupMemberDto) {
    Text(
        dto.displayName ?: stringResource(R.string.groups_detail_member_fallback),
    )
}

@Composable
private fun MakeMemberButton(
    m: GroupMemberDto,
    vm: CustomGroupDetailViewModel,
    changeRoleTarget: MutableState<GroupMemberDto?>,
) {
    // Clears the dialog target, then sends the literal role "member". Elsewhere in this file roles
    // are matched against the literals "owner" and "admin".
    TextButton(
        onClick = {
            changeRoleTarget.value = null
            vm.updateMemberRole(m.userId, "member")
        }
    ) {
        Text(
            text = stringResource(R.string.groups_role_change_become_member),
            color = SysaTraColors.accentCoral,
        )
    }
}

@Composable
private fun CancelMemberRoleButton(
    changeRoleTarget: MutableState<GroupMemberDto?>,
) {
    // Only closes the dialog; the view model is not called.
    TextButton(
        onClick = {
            changeRoleTarget.value = null
        },
    ) {
        Text(text = stringResource(R.string.groups_role_change_cancel))
    }
}

// ============================================================================
// TRANSFER OWNERSHIP sheet. Lists every non-owner member (admins and regular
// alike); a tap closes the sheet and marks the member as the pending transfer
// target.
// ============================================================================

private fun DismissSheet(sheetVisible: MutableState<Boolean>) {
    sheetVisible.value = false
}

@Composable
private fun ColumnScope.TransferSheetContent(
    uiState: State<CustomGroupDetailUiState>,
    sheetVisible: MutableState<Boolean>,
    pendingTransfer: MutableState<GroupMemberDto?>,
) {
    Column(
        modifier = Modifier.padding(bottom = 24.dp),
    ) {
        Text(
            text = stringResource(R.string.groups_detail_transfer_sheet_title),
            style = MaterialTheme.typography.titleMedium,
            color = SysaTraColors.textPrimary,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
        Text(
            text = stringResource(R.string.groups_detail_transfer_sheet_hint),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        )
        // Reading uiState.value here makes the sheet recompose when the members change. The exact
        // role "owner" is filtered out, so [A owner, B admin, C member] gives rows for B and C. If
        // the group has only an owner, the sheet shows just the title and hint.
        uiState.value.members
            .filter { it.role != "owner" }
            .forEach { m ->
                val displayName = m.displayName
                    ?: stringResource(R.string.groups_detail_member_fallback)
                // "admin" gets the admin badge text; every other role falls through to the generic
                // member string.
                val roleLabel = when (m.role) {
                    "admin" -> stringResource(R.string.groups_detail_admin_badge)
                    else -> stringResource(R.string.groups_detail_member_fallback)
                }
                SysaTraSettingsRow(
                    icon = "\uD83D\uDC64",
                    title = displayName,
                    subtitle = roleLabel,
                    false,
                    onClick = {
                        sheetVisible.value = false
                        pendingTransfer.value = m
                    },
                )
            }
    }
}

private fun ClearPendingTransfer(pendingTransfer: MutableState<GroupMemberDto?>) {
    pendingTransfer.value = null
}

@Composable
private fun TransferConfirmMessage(
    m: GroupMemberDto,
    group: GroupSummaryDto,
) {
    val displayName = m.displayName
        ?: stringResource(R.string.groups_detail_member_fallback)
    // The display name and group.name are passed in that order, so the string resource's
    // placeholders must expect the name first and the group second.
    Text(
        stringResource(
            R.string.groups_transfer_confirm_message,
            displayName,
            group.name,
        ),
    )
}

@Composable
private fun TransferOwnershipButton(
    m: GroupMemberDto,
    vm: CustomGroupDetailViewModel,
    pendingTransfer: MutableState<GroupMemberDto?>,
) {
    // m is captured by the lambda, so clearing pendingTransfer first does not change which userId
    // reaches transferOwnership.
    TextButton(
        onClick = {
            pendingTransfer.value = null
            vm.transferOwnership(m.userId)
        }
    ) {
        Text(
            text = stringResource(R.string.groups_role_transfer_confirm),
            color = SysaTraColors.accentCoral,
        )
    }
}

@Composable
private fun CancelTransferButton(
    pendingTransfer: MutableState<GroupMemberDto?>,
) {
    // Clearing pendingTransfer closes the confirmation, and ownership is left unchanged.
    TextButton(
        onClick = {
            pendingTransfer.value = null
        },
    ) {
        Text(text = stringResource(R.string.groups_role_change_cancel))
    }
}
