package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto

@Composable
private fun MakeMemberButton(
    m: GroupMemberDto,
    vm: CustomGroupDetailViewModel,
    changeRoleTarget: MutableState<GroupMemberDto?>,
) {
    // The target is cleared first so the dialog closes before the role update runs. The role is
    // sent as the literal "member".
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
        // The owner is excluded by an exact, case-sensitive match on "owner", so the current owner
        // can never pick themselves as the transfer target.
        uiState.value.members
            .filter { it.role != "owner" }
            .forEach { m ->
                val displayName = m.displayName
                    ?: stringResource(R.string.groups_detail_member_fallback)
                // Any role other than "admin" gets the same label that stands in for a missing
                // display name.
                val roleLabel = when (m.role) {
                    "admin" -> stringResource(R.string.groups_detail_admin_badge)
                    else -> stringResource(R.string.groups_detail_member_fallback)
                }
                // A tap transfers nothing. It hides the sheet and records the member as pending,
                // and the transfer only runs from TransferOwnershipButton.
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
    // A null display name shows the fallback string instead.
    val displayName = m.displayName
        ?: stringResource(R.string.groups_detail_member_fallback)
    // The format arguments go in order: member name first, then group name.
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
    // Pending state is cleared before the view model call, so the confirmation closes whatever the
    // call's outcome.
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
    // Cancelling only drops the pending member and calls nothing on the view model.
    TextButton(
        onClick = {
            pendingTransfer.value = null
        },
    ) {
        Text(text = stringResource(R.string.groups_role_change_cancel))
    }
}
