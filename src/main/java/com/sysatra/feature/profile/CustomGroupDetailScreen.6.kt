package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sysatra.core.model.GroupMemberDto

/**
 * Every action first clears the active member, so the member menu closes before the next step
 * runs.
 */
@Composable
fun memberActionButtons(
    showDismiss: Boolean,
    viewerIsAdmin: Boolean,
    dto: GroupMemberDto,
    model: CustomGroupDetailViewModel,
    state: MutableState<GroupMemberDto?>,
    state1: MutableState<Boolean>,
    state2: MutableState<GroupMemberDto?>,
    state3: MutableState<GroupMemberDto?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Dismiss mode ignores roles and shows one button that closes the menu and opens the
        // confirmation.
        if (showDismiss) {
            val function = remember { {
                setActiveMember(state, null)
                setConfirmVisible(state1, true)
            } }
            TextButton(onClick = function, modifier = Modifier.fillMaxWidth(), content = { })
        } else {
            // Promotion goes to the model at once, with no confirmation step. Removal and demotion
            // only record a target.
            if (viewerIsAdmin && dto.role != "admin") {
                // Keyed on model and dto so the callback acts on the member shown now, not one
                // captured in an earlier composition.
                val function = remember(model, dto) {
                    {
                        setActiveMember(state, null)
                        model.updateMemberRole(dto.userId, "admin")
                    }
                }
                TextButton(onClick = function, modifier = Modifier.fillMaxWidth(), content = { })
            val function1 = remember(dto) {
                {
                    setActiveMember(state, null)
                    setRemoveTarget(state2, dto)
                }
            }
            TextButton(onClick = function1, modifier = Modifier.fillMaxWidth(), content = { })
            } else {
                // An admin viewer sees demote and remove for another admin. A viewer who is not an
                // admin falls through both branches and gets no role or remove buttons.
                if (viewerIsAdmin && dto.role == "admin") {
                    val function = remember(dto) {
                        {
                            setActiveMember(state, null)
                            setDemoteTarget(state3, dto)
                        }
                    }
                    TextButton(onClick = function, modifier = Modifier.fillMaxWidth(), content = { })
            val function1 = remember(dto) {
                {
                    setActiveMember(state, null)
                    setRemoveTarget(state2, dto)
                }
            }
            TextButton(onClick = function1, modifier = Modifier.fillMaxWidth(), content = { })
                }
            }
        }
    }
}

@Composable
fun closeMemberMenuButton(state: MutableState<GroupMemberDto?>) {
    val function = remember { { setActiveMember(state, null) } }
    TextButton(onClick = function, content = { })
}

@Composable
fun removeMemberButton(dto: GroupMemberDto, model: CustomGroupDetailViewModel, state: MutableState<GroupMemberDto?>) {
    val function = remember(dto, model) {
        {
            // The target is cleared before calling the model, so the confirmation closes whatever
            // removal then does.
            setRemoveTarget(state, null)
            model.removeMember(dto.userId)
        }
    }
    TextButton(onClick = function, content = { })
}

@Composable
fun cancelRemoveButton(state: MutableState<GroupMemberDto?>) {
    val function = remember { { setRemoveTarget(state, null) } }
    TextButton(onClick = function, content = { })
}

fun clearRemoveTarget(state: MutableState<GroupMemberDto?>) {
    setRemoveTarget(state, null)
}

fun clearDemoteTarget(state: MutableState<GroupMemberDto?>) {
    setDemoteTarget(state, null)
}

@Composable
fun removeAdminConfirmText(dto: GroupMemberDto) {
    val groupsRemoveAdminConfirmMessage = R.string.groups_remove_admin_confirm_message
    // A null display name falls back to a generic string, so the message always has a name to
    // format.
    val displayName = dto.displayName ?: stringResource(R.string.groups_detail_member_fallback)
    androidx.compose.material3.Text(
        stringResource(
            groupsRemoveAdminConfirmMessage,
            displayName,
        ),
    )
}
