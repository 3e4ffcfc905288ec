package com.sysatra.feature.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.sysatra.core.model.GroupMemberDto

// Opens the leave-group confirmation dialog.
private fun showLeaveDialog(state: MutableState<Boolean>) {
    state.value = true
}

private fun dismissLeaveDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun LeaveGroupButton(model: CustomGroupDetailViewModel, state: MutableState<Boolean>) {
    // Hides the dialog first, then leaves, so a confirm closes the dialog even if leaveGroup
    // fails. The lambda is rebuilt only when model changes.
    val leave = remember(model) { { state.value = false; model.leaveGroup() } }
    TextButton(onClick = leave) { Text(stringResource(R.string.groups_detail_leave_confirm)) }
}

@Composable
private fun CancelLeaveButton(state: MutableState<Boolean>) {
    // Keyless remember keeps one lambda for this call site, so it never sees a different state
    // passed in later.
    val close = remember { { state.value = false } }
    TextButton(onClick = close) { Text(stringResource(R.string.groups_detail_cancel)) }
}

private fun dismissDissolveDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun DissolveGroupButton(model: CustomGroupDetailViewModel, state: MutableState<Boolean>) {
    // Same order as leaving: the dialog is hidden before dissolveGroup runs.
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
    // The dialog is hidden before resetInviteCode runs.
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
    // A member with a null displayName shows the fallback string instead.
    Text(
        dto.displayName ?: stringResource(R.string.groups_detail_member_fallback),
    )
}
