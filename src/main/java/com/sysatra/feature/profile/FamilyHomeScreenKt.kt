/*
 * Builds the click handlers and dialog buttons for a family home screen, where each helper writes
 * into `MutableState` flags owned by the calling screen and, for confirmed actions, forwards the
 * request to `FamilyHomeViewModel`. No state is held here: the dialog flags and the selected
 * member come in as parameters, and the screen sees each write on its next recomposition. Most
 * confirm paths clear their flag before calling the model. Member-action paths also clear the
 * selection, except the one that opens the remove dialog, which keeps it so `removeMemberButton`
 * can read it.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto

@Composable
private fun dissolveFamilyButton(model: FamilyHomeViewModel, onDissolve: () -> Unit, state: MutableState<Boolean>) {
    // Keyed on `model` and `onDissolve`, so the lambda is rebuilt only when one of them changes.
    // `onDissolve` is handed to `dissolveFamily` rather than called here, which leaves the model
    // to decide when to call it.
    val onClick = remember(model, onDissolve) {
        {
            setDissolveDialogShown(state, false)
            model.dissolveFamily(onDissolve)
        }
    }
    TextButton(onClick = onClick, content = { Text(stringResource(R.string.family_dissolve_confirm_action)) })
}

@Composable
private fun cancelDissolveButton(state: MutableState<Boolean>) {
    // With no keys, the lambda is created once for this call site and reused on every
    // recomposition.
    val onClick = remember { {
            setDissolveDialogShown(state, false)
        }
    }
    TextButton(onClick = onClick, content = { Text(stringResource(R.string.common_cancel)) })
}

private fun dismissResetInviteDialog(state: MutableState<Boolean>) {
    setResetInviteDialogShown(state, false)
}

@Composable
private fun resetInviteCodeButton(
    model: FamilyHomeViewModel,
    state: MutableState<Boolean>,
) {
    // Keyed only on `model`, because the lambda needs no other changing input to reset the code.
    val onClick =
        remember(model) {
            {
                setResetInviteDialogShown(state, false)
                model.resetInviteCode()
            }
        }
    TextButton(
        onClick = onClick,
        content = { Text(stringResource(R.string.family_reset_invite_action)) },
    )
}

@Composable
private fun hideInviteNoticeButton(state: MutableState<Boolean>) {
    val onClick = remember { {
            setResetInviteDialogShown(state, false)
        }
    }
    TextButton(onClick = onClick, content = { Text(stringResource(R.string.common_cancel)) })
}

private fun dismissRenameDialog(state: MutableState<Boolean>) {
    setRenameDialogShown(state, false)
}

/**
 * Unlike the other confirm paths, the model is called before the dialog flag is cleared. `name` is
 * passed unchanged, with no trimming or blank check in this helper.
 */
private fun renameFamily(model: FamilyHomeViewModel, state: MutableState<Boolean>, name: String) {
    model.renameFamily(name)
    setRenameDialogShown(state, false)
}

private fun dismissMemberActions(state: MutableState<Boolean>, selectedMember: MutableState<GroupMemberDto?>) {
    setMemberActionsShown(state, false)
    setSelectedMember(selectedMember, null)
}

/**
 * Hides the member sheet and clears the selection before raising the leave flag, so the leave
 * dialog does not depend on any selected member.
 */
private fun closeMemberActionsAndOpenDialog(
    state: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>,
    dialogState: MutableState<Boolean>
) {
    setMemberActionsShown(state, false)
    setSelectedMember(selectedMember, null)
    setLeaveDialogShown(dialogState, true)
}

/**
 * The role goes to `updateMemberRole` as the literal string "admin", and "member" in
 * `makeMemberRegular` below. Any role check elsewhere must match these exact values.
 */
private fun makeMemberAdmin(
    model: FamilyHomeViewModel,
    dto: GroupMemberDto,
    state: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>
) {
    setMemberActionsShown(state, false)
    setSelectedMember(selectedMember, null)
    model.updateMemberRole(dto.userId, "admin")
}

private fun makeMemberRegular(
    model: FamilyHomeViewModel,
    dto: GroupMemberDto,
    state: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>
) {
    setMemberActionsShown(state, false)
    setSelectedMember(selectedMember, null)
    model.updateMemberRole(dto.userId, "member")
}

// Keeps the selected member so the remove dialog can use it.
private fun openRemoveMemberDialog(state: MutableState<Boolean>, removeDialogState: MutableState<Boolean>) {
    setMemberActionsShown(state, false)
    setRemoveMemberDialogShown(removeDialogState, true)
}

private fun dismissRemoveMemberDialog(state: MutableState<Boolean>) {
    setRemoveMemberDialogShown(state, false)
}

@Composable
private fun removeMemberTitle(dto: GroupMemberDto) {
    // When `displayName` is null, the generic member string is inserted into the title's format
    // argument instead.
    Text(
        stringResource(
            R.string.family_remove_member_title,
            dto.displayName ?: stringResource(R.string.family_member_fallback)
        )
    )
}

@Composable
private fun removeMemberButton(
    model: FamilyHomeViewModel,
    dto: GroupMemberDto,
    state: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>
) {
    // `dto` is a key, so choosing a different member builds a new lambda that removes that
    // member's `userId`. Clearing the selection here ends the flow that `openRemoveMemberDialog`
    // left open.
    val onClick = remember(model, dto) {
        {
            setRemoveMemberDialogShown(state, false)
            setSelectedMember(selectedMember, null)
            model.removeMember(dto.userId)
        }
    }
    TextButton(onClick = onClick, content = { Text(stringResource(R.string.family_remove_action)) })
}

@Composable
private fun cancelRemoveMemberButton(state: MutableState<Boolean>) {
    val onClick = remember { {
            setRemoveMemberDialogShown(state, false)
        }
    }
    TextButton(onClick = onClick, content = { Text(stringResource(R.string.common_cancel)) })
}

private fun dismissTransferOwnershipDialog(state: MutableState<Boolean>) {
    setTransferDialogShown(state, false)
}

/**
 * `newOwnerId` is forwarded as given; choosing and checking it is left to the dialog and the
 * model.
 */
private fun transferOwnership(model: FamilyHomeViewModel, state: MutableState<Boolean>, newOwnerId: String) {
    setTransferDialogShown(state, false)
    model.transferOwnership(newOwnerId)
}

@Composable
private fun FamilyPendingJoinRequestCard(
    dto: FamilyJoinRequestDto,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // Uses a full-width surface with the theme's large radius and a 0.5 dp shadow, and leaves the
    // request text and the approve/reject controls to `familyPendingJoinRequestContent`.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.lg.dp),
        color = SysaTraColors.surface,
        shadowElevation = 0.5.dp,
    ) {
        familyPendingJoinRequestContent(dto = dto, onApprove = onApprove, onReject = onReject)
    }
}

// Plain setters for the screen's dialog flags, one per flag the helpers above close or open.
private fun setLeaveDialogShown(state: MutableState<Boolean>, value: Boolean) {
    // Within these helpers the leave flag is only ever set to true, by
    // `closeMemberActionsAndOpenDialog`.
    state.value = value
}

private fun setDissolveDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRenameDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setResetInviteDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setTransferDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMemberActionsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRemoveMemberDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
