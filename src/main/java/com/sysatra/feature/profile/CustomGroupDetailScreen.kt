package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomGroupDetailScreen(
    onNavigateBack: () -> Unit,
    onShareInvite: (groupName: String, inviteCode: String) -> Unit,
    viewModel: CustomGroupDetailViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This is held with remember, so open dialogs and sheets reset when the activity is recreated.
    var showLeaveDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showRenameSheet by remember { mutableStateOf(false) }
    var showRevokeInviteDialog by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
    var roleTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    var transferTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    var kickTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    var showMembers by remember { mutableStateOf(false) }

    // The Unit key runs the refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // This is keyed on the flag, so it fires whenever the flag becomes true. It also fires on
    // entry if the flag is already true.
    LaunchedEffect(uiState.shouldNavigateBack) {
        if (uiState.shouldNavigateBack) onNavigateBack()
    }

    val group = uiState.group
    val currentUserId = uiState.currentUserId

    val isOwner = when {
        // A non-blank ownerId on the group decides ownership. Only when it is blank or the group
        // is missing does the member list's "owner" role count. A null currentUserId never
        // matches, so isOwner is then false unless a member row has a null userId.
        group != null && group.ownerId.isNotBlank() -> group.ownerId == currentUserId
        else -> uiState.members.any { it.userId == currentUserId && it.role == "owner" }
    }
    // Owners count as admins, so every admin-only action below is also open to the owner.
    val isAdmin = isOwner ||
        uiState.members.any { it.userId == currentUserId && it.role == "admin" }
    // Before members load, this falls back to the group's stored count, or 0 with no group.
    // Afterwards the loaded list size wins, even if it is 0.
    val memberCount = if (uiState.membersLoaded) uiState.members.size else (group?.memberCount ?: 0)
    // Until the member list has loaded, show at least the current user.
    val displayMembers = uiState.members
        .ifEmpty {
            // After loading, an empty member list stays empty rather than showing the placeholder.
            // No placeholder is built without both a user id and a group.
            if (uiState.membersLoaded || currentUserId == null || group == null) {
                emptyList()
            } else {
                listOf(
                    GroupMemberDto(
                        userId = currentUserId,
                        displayName = uiState.currentDisplayName,
                        role = if (group.ownerId == currentUserId) "owner" else "member",
                        photoURL = "",
                    ),
                )
            }
        }
    // This requires membersLoaded so an owner is not offered deletion while the list is still
    // empty before loading. A size of 0 also counts as sole.
    val isSoleMember = uiState.membersLoaded && uiState.members.size <= 1 && isOwner
    // A null group compares as not true, so it counts as having no active invite.
    val inviteActive = group?.isInviteCodeActive() == true
    val backgroundColor = SysaTraColors.Background

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        containerColor = backgroundColor,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            if (group != null) {
                Text(text = group.name)
                Text(text = stringResource(R.string.groups_detail_member_count, memberCount))
                if (isAdmin) {
                    TextButton(onClick = { showRenameSheet = true }) {
                        Text(stringResource(R.string.groups_detail_rename_title))
                    }
                }
                // The invite code is only shared while active. Admins may otherwise create one,
                // and plain members see neither action.
                if (inviteActive) {
                    TextButton(onClick = { onShareInvite(group.name, group.inviteCode) }) {
                        Text(stringResource(R.string.groups_detail_share_invite))
                    }
                    if (isAdmin) {
                        TextButton(onClick = { showRevokeInviteDialog = true }) {
                            Text(stringResource(R.string.groups_detail_revoke_invite))
                        }
                    }
                } else if (isAdmin) {
                    TextButton(onClick = { viewModel.createInviteCode() }) {
                        Text(stringResource(R.string.groups_detail_create_invite))
                    }
                }
            }
            TextButton(onClick = { showMembers = !showMembers }) {
                Text(stringResource(R.string.groups_detail_members))
            }
            if (showMembers) {
                displayMembers.forEach { member ->
                    TextButton(onClick = { selectedMember = member }) {
                        Text(
                            if (member.userId == currentUserId) {
                                // A null displayName is shown as empty text.
                                stringResource(R.string.groups_detail_member_you, member.displayName.orEmpty())
                            } else {
                                member.displayName.orEmpty()
                            },
                        )
                    }
                }
            }
            when {
                // The order matters. A sole owner may only delete, other owners must transfer, and
                // everyone else may leave. An owner is never shown a leave action here.
                isSoleMember -> TextButton(onClick = { showDeleteDialog = true }) {
                    Text(stringResource(R.string.groups_detail_delete_title))
                }
                isOwner -> TextButton(onClick = { showSheet = true }) {
                    Text(stringResource(R.string.groups_detail_transfer_title))
                }
                else -> TextButton(onClick = { showLeaveDialog = true }) {
                    Text(stringResource(R.string.groups_detail_leave_title))
                }
            }
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────────────

    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.leaveGroup()
                    showLeaveDialog = false
                }) { Text(stringResource(R.string.groups_detail_leave_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_leave_title)) },
            text = { Text(stringResource(R.string.groups_detail_leave_message)) },
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteGroup()
                    showDeleteDialog = false
                }) { Text(stringResource(R.string.groups_detail_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_delete_title)) },
            text = { Text(stringResource(R.string.groups_detail_delete_message)) },
        )
    }

    if (showRevokeInviteDialog) {
        AlertDialog(
            onDismissRequest = { showRevokeInviteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.revokeInviteCode()
                    showRevokeInviteDialog = false
                }) { Text(stringResource(R.string.groups_detail_revoke_invite)) }
            },
            dismissButton = {
                TextButton(onClick = { showRevokeInviteDialog = false }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_revoke_invite_title)) },
            text = { Text(stringResource(R.string.groups_detail_revoke_invite_message)) },
        )
    }

    // The sheet needs a group for its initial name. Empty names are refused through allowEmpty =
    // false.
    if (showRenameSheet && group != null) {
        EditNicknameSheet(
            initialValue = group.name,
            isLoading = uiState.isLoading,
            errorMessage = null,
            title = stringResource(R.string.groups_detail_rename_title),
            fieldLabel = stringResource(R.string.groups_detail_name_field),
            placeholder = null,
            allowEmpty = false,
            showRemoveButton = false,
            onDismiss = { showRenameSheet = false },
            onSubmit = { newName ->
                viewModel.renameGroup(newName)
                showRenameSheet = false
            },
        )
    }

    selectedMember?.let { member ->
        val isSelf = member.userId == currentUserId
        AlertDialog(
            onDismissRequest = { selectedMember = null },
            confirmButton = { },
            dismissButton = {
                TextButton(onClick = { selectedMember = null }) {
                    Text(stringResource(R.string.groups_detail_close))
                }
            },
            title = { Text(member.displayName.orEmpty()) },
            text = {
                Column {
                    if (isSelf) {
                        // The owner's own row offers no actions. Leaving as owner is only
                        // reachable through transfer or delete.
                        if (!isOwner) {
                            // selectedMember is cleared before the next dialog's flag is set, so
                            // only one dialog is composed at a time.
                            TextButton(onClick = {
                                selectedMember = null
                                showLeaveDialog = true
                            }) { Text(stringResource(R.string.groups_detail_leave_title)) }
                        }
                    } else if (isOwner) {
                        TextButton(onClick = {
                            selectedMember = null
                            roleTarget = member
                        }) { Text(stringResource(R.string.groups_detail_change_role)) }
                        TextButton(onClick = {
                            selectedMember = null
                            kickTarget = member
                        }) { Text(stringResource(R.string.groups_detail_remove_member)) }
                    }
                }
            },
        )
    }

    kickTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeMember(member.userId)
                    kickTarget = null
                }) { Text(stringResource(R.string.groups_detail_remove_member)) }
            },
            dismissButton = {
                TextButton(onClick = { kickTarget = null }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_remove_member_title)) },
        )
    }

    roleTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { roleTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setMemberRole(member.userId, if (member.role == "admin") "member" else "admin")
                    roleTarget = null
                }) { Text(stringResource(R.string.groups_detail_change_role)) }
            },
            dismissButton = {
                TextButton(onClick = { roleTarget = null }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_change_role_title)) },
            text = { Text(member.displayName.orEmpty()) },
        )
    }

    // ── Members bottom sheet ─────────────────────────────────────────────────

    if (showSheet) {
        // The sheet state is created inside the if, so each opening starts from a fresh state.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = backgroundColor,
        ) {
            // This reads uiState.members rather than displayMembers, so the sheet is empty until
            // members load. The current user is filtered out so ownership cannot be transferred to
            // oneself.
            uiState.members
                .filter { it.userId != uiState.currentUserId }
                .forEach { member ->
                    TextButton(onClick = {
                        showSheet = false
                        transferTarget = member
                    }) { Text(member.displayName.orEmpty()) }
                }
        }
    }

    // The dialog is only shown while the group is known. If group turns null, transferTarget stays
    // set and the dialog returns when the group does.
    transferTarget?.let { member ->
        if (group != null) {
            AlertDialog(
                onDismissRequest = { transferTarget = null },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.transferOwnership(member.userId)
                        transferTarget = null
                    }) { Text(stringResource(R.string.groups_detail_transfer_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { transferTarget = null }) {
                        Text(stringResource(R.string.groups_detail_cancel))
                    }
                },
                title = { Text(stringResource(R.string.groups_detail_transfer_title)) },
                text = {
                    Text(
                        stringResource(
                            R.string.groups_detail_transfer_message,
                            member.displayName.orEmpty(),
                            group.name,
                        ),
                    )
                },
            )
        }
    }
}
