/*
 * Draws the detail screen for a user-created group in Jetpack Compose and turns taps into calls on
 * CustomGroupDetailViewModel. The screen collects the view model's UI state and works out the
 * viewer's role (owner, admin or plain member) from the group's owner id or from the member roles.
 * That role decides which buttons, settings rows and dialogs appear. A dialog or sheet opens when
 * a local Boolean flag becomes true or a member target becomes non-null; its confirm button calls
 * one view model method and clears that flag or target around the call. The owner's settings rows
 * write to the same MutableState objects the screen reads, so a settings row and a screen button
 * open one shared dialog. The view model is refreshed once on entry, and the screen leaves through
 * onNavigateBack when the state sets shouldNavigateBack.
 */
package com.sysatra.feature.profile

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.parseInviteExpiryMillis
import com.sysatra.feature.shared.FamilyPendingJoinLogic
import java.util.Date

/**
 * Entry composable. It derives the role flags, member count and displayed members from uiState,
 * then draws the scaffold body. The dialogs below the scaffold are composed only while their local
 * flag or target is set. onShareInvite receives the group name and the invite code, in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomGroupDetailScreen(
    onNavigateBack: () -> Unit,
    onShareInvite: (groupName: String, inviteCode: String) -> Unit,
    viewModel: CustomGroupDetailViewModel = hiltViewModel(),
) {
    // Keeps the State holder as well as the delegated value, because managementSection takes a
    // State and reads .value itself during composition.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // This is held with remember, so open dialogs and sheets reset when the activity is recreated.
    // The owner's management section raises the same flags.
    val leaveDialogState = remember { mutableStateOf(false) }
    // These three are kept as MutableState objects rather than only as delegates, so
    // managementSection can set .value on them. The delegates below read the very same objects, so
    // writing from either side opens the same dialog or sheet.
    val deleteDialogState = remember { mutableStateOf(false) }
    val renameSheetState = remember { mutableStateOf(false) }
    val transferSheetState = remember { mutableStateOf(false) }
    var showLeaveDialog by leaveDialogState
    var showDeleteDialog by deleteDialogState
    var showRenameSheet by renameSheetState
    // The revoke dialog is opened only from the screen's own revoke button, so a plain delegate is
    // enough here.
    var showRevokeInviteDialog by remember { mutableStateOf(false) }
    var showSheet by transferSheetState
    // A non-null selectedMember opens the member action dialog. roleTarget, transferTarget and
    // kickTarget each open their own confirmation. The member dialog and the transfer sheet clear
    // their own state before setting a target, so only one of these dialogs is up at a time.
    var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
    var roleTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    var transferTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    var kickTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    // The member list starts collapsed; the members button flips this flag.
    var showMembers by remember { mutableStateOf(false) }

    // Keyed on Unit, so refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Keyed on the flag, so the effect restarts whenever shouldNavigateBack changes and navigates
    // only when it is true. If the flag stays true, the key doesn't change and onNavigateBack is
    // not called again.
    LaunchedEffect(uiState.shouldNavigateBack) {
        if (uiState.shouldNavigateBack) onNavigateBack()
    }

    val group = uiState.group
    val currentUserId = uiState.currentUserId

    // A non-blank group.ownerId wins. For example, ownerId "u1" with currentUserId "u1" gives true
    // whatever roles the member list holds. Only when the group is null or its ownerId is blank
    // does the code fall back to a member entry for the current user with role "owner".
    val isOwner = when {
        group != null && group.ownerId.isNotBlank() -> group.ownerId == currentUserId
        else -> uiState.members.any { it.userId == currentUserId && it.role == "owner" }
    }
    // Owners count as admins, so every admin-only branch below also applies to the owner.
    val isAdmin = isOwner ||
        uiState.members.any { it.userId == currentUserId && it.role == "admin" }
    // Once members have loaded, their count is used; before that, the group's stored memberCount
    // is shown, or 0 without a group. Example: the summary says 5 and the loaded list holds 4, so
    // the screen shows 5 and then 4.
    val memberCount = if (uiState.membersLoaded) uiState.members.size else (group?.memberCount ?: 0)
    // Until the member list has loaded, show at least the current user.
    val displayMembers = uiState.members
        .ifEmpty {
            // ifEmpty only reaches this branch when the list is empty. A loaded but empty list
            // stays empty. Without a user id or a group there is nothing to build a placeholder
            // from.
            if (uiState.membersLoaded || currentUserId == null || group == null) {
                emptyList()
            } else {
                // A single placeholder entry for the viewer. Its role is "owner" only when the
                // group's ownerId matches, so the list can show the viewer before the real members
                // arrive.
                listOf(
                    GroupMemberDto(
                        userId = currentUserId,
                        displayName = uiState.currentDisplayName,
                        role = if (group.ownerId == currentUserId) "owner" else "member",
                    ),
                )
            }
        }
    // This is false until members load, so before that an owner sees the transfer button rather
    // than the delete button. Example: the owner alone gives size 1, so the flag is true.
    val isSoleMember = uiState.membersLoaded && uiState.members.size <= 1 && isOwner
    // Comparing with true makes a null group count as having no active invite.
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
            // The header and invite buttons need the group's name and invite code, so nothing here
            // is drawn without a group.
            if (group != null) {
                Text(text = group.name)
                Text(text = stringResource(R.string.groups_detail_member_count, memberCount))
                // Owners get rename from the management section instead, so this button is only
                // for admins who are not the owner.
                if (isAdmin && !isOwner) {
                    TextButton(onClick = { showRenameSheet = true }) {
                        Text(stringResource(R.string.groups_detail_rename_title))
                    }
                }
                // With an active invite, anyone can share it and admins can also revoke it.
                // Without one, only admins get a button, which turns the code back on through
                // setInviteCodeEnabled(true); plain members see no invite action.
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
                    TextButton(onClick = { viewModel.setInviteCodeEnabled(true) }) {
                        Text(stringResource(R.string.groups_detail_create_invite))
                    }
                }
            }
            // Owners manage the group here: rename, approval, invite code and its expiry, reset,
            // transfer and dissolve.
            if (group != null && isOwner) {
                // The screen's own MutableState objects go in, so the rename, transfer and
                // dissolve rows open the dialogs drawn at the bottom of this screen.
                SysaTraSettingsGroup(title = stringResource(R.string.groups_detail_management_section)) {
                    managementSection(
                        viewModel = viewModel,
                        groupSummary = group,
                        uiState = uiStateHolder,
                        showRenameDialog = renameSheetState,
                        showDeleteDialog = deleteDialogState,
                        showLeaveDialog = leaveDialogState,
                        showTransferDialog = transferSheetState,
                    )
                }
            }
            // Only toggles visibility; the member data is already in uiState.
            TextButton(onClick = { showMembers = !showMembers }) {
                Text(stringResource(R.string.groups_detail_members))
            }
            if (showMembers) {
                // This may be the single placeholder entry for the viewer when the real list has
                // not loaded.
                displayMembers.forEach { member ->
                    TextButton(onClick = { selectedMember = member }) {
                        // The viewer's own entry uses the "you" format string with the display
                        // name. A null name becomes an empty string in both branches.
                        Text(
                            if (member.userId == currentUserId) {
                                stringResource(R.string.groups_detail_member_you, member.displayName.orEmpty())
                            } else {
                                member.displayName.orEmpty()
                            },
                        )
                    }
                }
            }
            // Admins answer join requests here; the view model loads them only for admins.
            if (isAdmin && uiState.pendingRequests.isNotEmpty()) {
                Text(stringResource(R.string.groups_detail_pending_section))
                // Each request row gets the view model directly and handles its own accept or
                // decline calls.
                uiState.pendingRequests.forEach { request ->
                    JoinRequestItem(item = request, viewModel = viewModel)
                }
            }
            when {
                // Order matters. A sole owner is offered delete. Any other owner is offered
                // transfer through the member sheet. Everyone else is offered leave, so an owner
                // cannot leave from this button.
                isSoleMember -> TextButton(onClick = { showDeleteDialog = true }) {
                    Text(stringResource(R.string.groups_detail_delete_title))
                }
                // Opens the bottom sheet that lists the other members as transfer candidates.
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
        // Confirming calls leaveGroup and closes the dialog right away. The screen does not
        // navigate here; leaving the screen is left to the shouldNavigateBack effect.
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
        // Opened both by the sole-member delete button and by the dissolve row in the management
        // section, which receives this same flag as dissolveConfirmVisible.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.dissolveGroup()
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
        // Revoking uses the same view model call as the create button and the invite toggle, only
        // with false.
        AlertDialog(
            onDismissRequest = { showRevokeInviteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setInviteCodeEnabled(false)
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

    // The sheet needs a group for its initial name. Empty names are refused: with the length check
    // off, the sheet still requires non-blank text.
    if (showRenameSheet && group != null) {
        // Saving reflects uiState.isLoading. The sheet closes as soon as renameGroup is called,
        // without waiting for its result; a later failure can only appear through the view model's
        // state.
        EditNicknameSheet(
            initialName = group.name,
            isSaving = uiState.isLoading,
            error = null,
            title = stringResource(R.string.groups_detail_rename_title),
            fieldLabel = stringResource(R.string.groups_detail_name_field),
            showPreview = false,
            showLengthError = false,
            onDismiss = { showRenameSheet = false },
            onSave = { newName ->
                viewModel.renameGroup(newName)
                showRenameSheet = false
            },
        )
    }

    // The dialog puts its actions in the text slot and leaves confirmButton empty. A viewer who is
    // not the owner gets a leave action on their own entry. The owner gets change-role and remove
    // actions on other members. In every other case only Close is shown, which includes admins who
    // are not the owner looking at someone else.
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
                        if (!isOwner) {
                            TextButton(onClick = {
                                selectedMember = null
                                showLeaveDialog = true
                            }) { Text(stringResource(R.string.groups_detail_leave_title)) }
                        }
                    } else if (isOwner) {
                        // Each action clears selectedMember before setting its target, so the
                        // member dialog closes and the follow-up confirmation takes its place.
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

    // Confirming removes by userId and clears the target. Dismissing only clears it, so nothing is
    // sent.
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

    // Flips the role: "admin" becomes "member", and any other role becomes "admin". Example: a
    // member with role "member" is promoted to "admin".
    roleTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { roleTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateMemberRole(member.userId, if (member.role == "admin") "member" else "admin")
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
        // Remembered inside the if, so a fresh sheet state is created each time the sheet opens.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = backgroundColor,
        ) {
            // Lists only loaded members and leaves out the current user, so it is empty until
            // members have loaded. Tapping a member closes the sheet and hands that member to the
            // transfer confirmation.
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

    transferTarget?.let { member ->
        if (group != null) {
            // The message needs the group name. While the group is null, transferTarget stays set
            // but no dialog is shown.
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

/**
 * Top bar of the group detail screen: the group name (empty when unknown) and a back button.
 */
@androidx.compose.runtime.Composable
@OptIn(
    ExperimentalMaterial3Api::class,
) private fun CustomGroupDetailTopBar(
    dto: GroupSummaryDto?,
    onBack: () -> Unit,
) {
    // Uses the outlined back arrow and the theme background as its container color. The group name
    // falls back to an empty string when the summary is null.
    TopAppBar(
        title = { Text(dto?.name ?: "") },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                content = {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Retour")
                },
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}

// Scaffold body of the custom group detail screen: loading state, member header, pending requests,
// member grid, invite card, management section and notice line.
@Composable
private fun CustomGroupDetailContent(
    group: GroupSummaryDto?,
    uiState: State<CustomGroupDetailUiState>,
    canReview: Boolean,
    members: List<GroupMemberDto>,
    isOwner: Boolean,
    selfId: String,
    memberCount: Int,
    showConfirmDialog: MutableState<Boolean>,
    viewModel: CustomGroupDetailViewModel,
    selectedMember: MutableState<GroupMemberDto?>,
    canInvite: Boolean,
    canShare: Boolean,
    onShare: (Boolean, Boolean) -> Unit,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    showInviteDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Reading .value here subscribes this composable to the state, so any change to uiState
    // recomposes it.
    val state = uiState.value
    // Shows a full-screen spinner only while the first load is running and no group is known yet;
    // the early return skips the rest.
    if (state.isLoading && group == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }
    // When loading has finished without a group, nothing is drawn at all.
    val resolvedGroup = group ?: return

    // The Box lets the loading overlay further down stack on top of the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The member count line, plus a manage button for owners that raises
            // showConfirmDialog.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = stringResource(R.string.groups_member_count_line, memberCount),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (isOwner) {
                    TextButton(onClick = { openMemberActions(showConfirmDialog) }) {
                        Text(stringResource(R.string.groups_detail_manage_members))
                    }
                }
            }

            // Requests show only when canReview is true and at least one is pending.
            if (canReview && state.pendingRequests.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.groups_detail_pending_section),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )

                state.pendingRequests.forEach { request ->
                    Surface(
                        shape = RoundedCornerShape(SysaTraRadius.lg.dp),
                        color = SysaTraColors.surface,
                    ) {
                        JoinRequestItem(item = request, viewModel = viewModel)
                    }
                }
            }

            Text(
                text = stringResource(R.string.groups_detail_members_section),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )

            // The grid gets the owner id for its badges. Clicks go to onMemberClick together with
            // the viewer's ownership, their own id and the selectedMember state.
            CustomGroupMemberGrid(
                members = members,
                ownerId = resolvedGroup.ownerId,
                onMemberClick = { member -> onMemberClick(isOwner, selfId, selectedMember, member) },
            )

            Text(
                text = stringResource(R.string.groups_detail_invite_section),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )

            // The invite card ignores the code and name passed to onInviteAction and calls onShare
            // with the two permission flags instead.
            Surface(
                shape = RoundedCornerShape(SysaTraRadius.lg.dp),
                color = SysaTraColors.surface,
            ) {
                GroupInviteSection(
                    aceptaInvitaciones = canInvite,
                    canShare = canShare,
                    data = resolvedGroup,
                    onInviteAction = { _, _ -> onShare(canInvite, canShare) },
                )
            }

            // Owners get the management settings. Everyone else gets a full-width button that
            // raises showInviteDialog.
            if (isOwner) {
                SysaTraSettingsGroup(title = stringResource(R.string.groups_detail_management_section)) {
                    managementSection(
                        viewModel = viewModel,
                        groupSummary = resolvedGroup,
                        uiState = uiState,
                        showRenameDialog = showRenameDialog,
                        showDeleteDialog = showDeleteDialog,
                        showLeaveDialog = showLeaveDialog,
                        showTransferDialog = showTransferDialog,
                    )
                }
            } else {
                TextButton(
                    onClick = { openMemberActions(showInviteDialog) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.groups_invite_send_action))
                }
            }

            // Copied to a local val so it can be smart-cast to non-null.
            val notice = state.notice
            if (notice != null) {
                Text(
                    text = when (notice) {
                        CustomGroupNotice.MemberGone -> stringResource(R.string.groups_detail_member_gone)
                        CustomGroupNotice.LoadFailed -> stringResource(R.string.profile_load_failed)
                        CustomGroupNotice.ActionFailed -> stringResource(R.string.profile_action_failed)
                    },
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // While loading with a group already known, a semi-transparent card with a spinner covers
        // the content. The content stays composed underneath.
        if (state.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = SysaTraColors.surface.copy(alpha = 0.92f),
                ) { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            }
        }
    }
}

/**
 * The two flags choose the hint line: a warning when invitations are off, a hint when they are on
 * and canShare is true, and no line otherwise. The code itself is always shown, dimmed when
 * invitations are off.
 */
@Composable
private fun GroupInviteSection(
    aceptaInvitaciones: Boolean,
    canShare: Boolean,
    data: GroupSummaryDto,
    onInviteAction: (inviteCode: String, groupName: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!aceptaInvitaciones) {
            Text(
                text = stringResource(R.string.groups_detail_invite_disabled_notice),
                color = SysaTraColors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (canShare) {
            Text(
                text = stringResource(R.string.groups_detail_invite_hint),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = data.inviteCode,
            color = if (aceptaInvitaciones) SysaTraColors.textPrimary else SysaTraColors.textTertiary,
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FontFamily.Monospace,
        )
        // The expiry is parsed with parseInviteExpiryMillis. A missing value, or a null parse
        // result, hides the expiry line. It is also hidden while invitations are off.
        val expiryMs = data.inviteCodeExpiresAt?.let { parseInviteExpiryMillis(it) }
        if (aceptaInvitaciones && expiryMs != null) {
            val context = LocalContext.current
            // The medium date format follows the device's locale settings. Date takes the parsed
            // value as epoch milliseconds.
            val formattedExpiry = DateFormat.getMediumDateFormat(context).format(Date(expiryMs))
            Text(
                text = stringResource(R.string.groups_invite_expires_on, formattedExpiry),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // Disabled when invitations are off. The callback receives the code first and the name
        // second.
        SysaTraPrimaryButton(
            onClick = { onInviteAction(data.inviteCode, data.name) },
            enabled = aceptaInvitaciones,
        ) {
            Text(stringResource(R.string.groups_invite_action))
        }
    }
}

// Settings group content: the approval and invite-code toggles, the invite expiry menu,
// and the reset invite, ownership transfer and dissolve rows.
@Composable
internal fun ColumnScope.settingsGroupContent(
    model: CustomGroupDetailViewModel,
    dto: GroupSummaryDto,
    uiState: State<CustomGroupDetailUiState>,
    inviteMenuExpanded: MutableState<Boolean>,
    resetConfirmVisible: MutableState<Boolean>,
    transferConfirmVisible: MutableState<Boolean>,
    dissolveConfirmVisible: MutableState<Boolean>,
) {
    // The approval toggle reads from uiState, while the invite toggle reads from the group
    // summary, so each follows its own source.
    SysaTraSettingsToggleRow(
        title = stringResource(R.string.groups_detail_require_approval),
        description = stringResource(R.string.groups_detail_require_approval_hint),
        checked = uiState.value.requireApproval,
        onCheckedChange = { model.setRequireApproval(it) },
    )
    SysaTraSettingsDivider()
    SysaTraSettingsToggleRow(
        title = stringResource(R.string.groups_detail_invite_enabled),
        description = stringResource(R.string.groups_detail_invite_enabled_hint),
        checked = dto.inviteCodeEnabled,
        onCheckedChange = { model.setInviteCodeEnabled(it) },
    )
    SysaTraSettingsDivider()

    // The Box anchors the DropdownMenu to the expiry row.
    Box {
        SysaTraSettingsRow(
            leading = "⏳",
            title = stringResource(R.string.groups_detail_invite_expiry),
            subtitle = inviteExpiryLabel(dto.inviteCodeExpiresAt),
            onClick = { inviteMenuExpanded.value = true },
        )
        DropdownMenu(
            expanded = inviteMenuExpanded.value,
            onDismissRequest = { inviteMenuExpanded.value = false },
        ) {
            // Maps the choices to 0, 7 and 30 days; "never" is sent as 0. Each item closes the
            // menu before calling the model.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.groups_detail_invite_expiry_never)) },
                onClick = { inviteMenuExpanded.value = false; model.setInviteExpiryDays(0) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.groups_detail_invite_expiry_week)) },
                onClick = { inviteMenuExpanded.value = false; model.setInviteExpiryDays(7) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.groups_detail_invite_expiry_month)) },
                onClick = { inviteMenuExpanded.value = false; model.setInviteExpiryDays(30) },
            )
        }
    }
    SysaTraSettingsDivider()
    // Only raises the flag; managementSection shows the reset confirmation.
    SysaTraSettingsRow(
        leading = "🔄",
        title = stringResource(R.string.groups_detail_reset_invite),
        onClick = { resetConfirmVisible.value = true },
    )

    // Ownership can only be transferred when the group has a member other than the owner.
    if (uiState.value.members.any { it.role != "owner" }) {
        // The check above counts any member whose role is not "owner", admins included. Before
        // members load the list is empty and the row is hidden.
        SysaTraSettingsDivider()
        SysaTraSettingsRow(
            leading = "👑",
            title = stringResource(R.string.groups_detail_transfer),
            onClick = { transferConfirmVisible.value = true },
        )
    }
    SysaTraSettingsDivider()
    // In managementSection this flag is the screen's delete flag, so this row opens the same
    // dissolve dialog as the sole-member button.
    SysaTraSettingsRow(
        leading = "💥",
        title = stringResource(R.string.groups_detail_dissolve),
        onClick = { dissolveConfirmVisible.value = true },
    )
}

/**
 * With showDismiss set, only one button is offered: it closes the member menu and raises
 * confirmVisible. Otherwise, an admin viewer gets promote and remove for a non-admin member, or
 * demote and remove for an admin member. A viewer who is not an admin gets no buttons.
 */
@Composable
fun memberActionButtons(
    showDismiss: Boolean,
    viewerIsAdmin: Boolean,
    dto: GroupMemberDto,
    model: CustomGroupDetailViewModel,
    state: MutableState<GroupMemberDto?>,
    confirmVisible: MutableState<Boolean>,
    removeTarget: MutableState<GroupMemberDto?>,
    demoteTarget: MutableState<GroupMemberDto?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showDismiss) {
            val onDismissClick = remember { {
                setActiveMember(state, null)
                setConfirmVisible(confirmVisible, true)
            } }
            TextButton(onClick = onDismissClick, modifier = Modifier.fillMaxWidth(), content = { })
        } else {
            if (viewerIsAdmin && dto.role != "admin") {
                // Promotion closes the menu and calls updateMemberRole with "admin" directly, with
                // no confirmation step. Remembered per model and dto so the lambda captures the
                // current member.
                val onPromoteClick = remember(model, dto) {
                    {
                        setActiveMember(state, null)
                        model.updateMemberRole(dto.userId, "admin")
                    }
                }
                TextButton(onClick = onPromoteClick, modifier = Modifier.fillMaxWidth(), content = { })
            // Removal only records the target after closing the menu; removeMemberButton makes the
            // actual call.
            val onRemoveClick = remember(dto) {
                {
                    setActiveMember(state, null)
                    setRemoveTarget(removeTarget, dto)
                }
            }
            TextButton(onClick = onRemoveClick, modifier = Modifier.fillMaxWidth(), content = { })
            } else {
                if (viewerIsAdmin && dto.role == "admin") {
                    // Demotion records a target the same way; removeAdminConfirmText supplies the
                    // text for its confirmation.
                    val onDemoteClick = remember(dto) {
                        {
                            setActiveMember(state, null)
                            setDemoteTarget(demoteTarget, dto)
                        }
                    }
                    TextButton(onClick = onDemoteClick, modifier = Modifier.fillMaxWidth(), content = { })
            val onRemoveClick = remember(dto) {
                {
                    setActiveMember(state, null)
                    setRemoveTarget(removeTarget, dto)
                }
            }
            TextButton(onClick = onRemoveClick, modifier = Modifier.fillMaxWidth(), content = { })
                }
            }
        }
    }
}

@Composable
fun closeMemberMenuButton(state: MutableState<GroupMemberDto?>) {
    // Clears the active member, which closes the member menu.
    val onClick = remember { { setActiveMember(state, null) } }
    TextButton(onClick = onClick, content = { })
}

@Composable
fun removeMemberButton(dto: GroupMemberDto, model: CustomGroupDetailViewModel, state: MutableState<GroupMemberDto?>) {
    // Clears the pending target first, then removes the member by the userId captured from dto.
    val onClick = remember(dto, model) {
        {
            setRemoveTarget(state, null)
            model.removeMember(dto.userId)
        }
    }
    TextButton(onClick = onClick, content = { })
}

@Composable
fun cancelRemoveButton(state: MutableState<GroupMemberDto?>) {
    // Cancelling only clears the target, so no call reaches the model.
    val onClick = remember { { setRemoveTarget(state, null) } }
    TextButton(onClick = onClick, content = { })
}

/**
 * Non-composable form of the same reset, for use in dismiss callbacks.
 */
fun clearRemoveTarget(state: MutableState<GroupMemberDto?>) {
    setRemoveTarget(state, null)
}

fun clearDemoteTarget(state: MutableState<GroupMemberDto?>) {
    setDemoteTarget(state, null)
}

@Composable
fun removeAdminConfirmText(dto: GroupMemberDto) {
    val groupsRemoveAdminConfirmMessage = R.string.groups_remove_admin_confirm_message
    val displayName = dto.displayName ?: stringResource(R.string.groups_detail_member_fallback)
    androidx.compose.material3.Text(
        stringResource(
            groupsRemoveAdminConfirmMessage,
            displayName,
        ),
    )
}

@Composable
private fun inviteExpiryLabel(expiry: String?): String {
    val endMs = expiry?.let { parseInviteExpiryMillis(it) }
    if (endMs == null) {
        return stringResource(R.string.groups_detail_invite_expiry_never)
    }
    val ctx = LocalContext.current
    val fmt = DateFormat.getMediumDateFormat(ctx)
    return fmt.format(Date(endMs))
}

// Lays members out in rows of four; short rows are padded with spacers.
@Composable
private fun CustomGroupMemberGrid(
    members: List<GroupMemberDto>,
    ownerId: String,
    onMemberClick: (GroupMemberDto) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // chunked(4) splits members into rows. Example: 6 members give rows of 4 and 2. An empty
        // list gives no rows.
        for (rowItems in members.chunked(4)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { member ->
                    val clickAction = remember(member, onMemberClick) { { onMemberClick(member) } }
                    CustomGroupMemberCell(
                        member,
                        ownerId,
                        clickAction,
                        Modifier.weight(1f),
                    )
                }
                // Pads short rows with weighted spacers so every cell keeps a quarter of the
                // width. Example: a row of 2 gets 2 spacers; a full row gets none.
                repeat(4 - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun CustomGroupMemberCell(
    dto: GroupMemberDto,
    creatorId: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
    ) {
        // The avatar letter is the uppercased first character of the display name. It is "?" when
        // the name is null or empty.
        val initial = dto.displayName?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        Surface(
            modifier = Modifier.size(56.dp),
            shape = CircleShape,
            color = SysaTraColors.accent.copy(alpha = 0.16f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = initial,
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Text(
            text = dto.displayName ?: stringResource(R.string.groups_detail_member_fallback),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The owner badge is decided by FamilyPendingJoinLogic.isCreatorBadge from the user id,
        // the creator id and the role. The admin badge shows only when that check fails, so a cell
        // never shows both.
        if (FamilyPendingJoinLogic.isCreatorBadge(dto.userId, creatorId, dto.role)) {
            RoleBadge(text = stringResource(R.string.groups_detail_owner_badge))
        } else if (dto.role == "admin") {
            RoleBadge(text = stringResource(R.string.groups_detail_admin_badge))
        }
    }
}

@Composable
private fun RoleBadge(text: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = SysaTraColors.primarySubtle,
        modifier = Modifier.padding(top = 4.dp)
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.primary,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

// Settings group content for owners: the rename row, then the toggles, expiry menu and reset,
// transfer and dissolve rows of settingsGroupContent. Transfer and dissolve raise this screen's
// own dialogs; the reset confirmation lives here.
@Composable
private fun ColumnScope.managementSection(
    viewModel: CustomGroupDetailViewModel,
    groupSummary: GroupSummaryDto,
    uiState: State<CustomGroupDetailUiState>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
) {
    // Both flags are remembered here, so the open menu and the reset dialog are reset when this
    // section leaves composition, for example when the viewer stops being owner.
    val inviteMenuExpanded = remember { mutableStateOf(false) }
    val resetConfirmVisible = remember { mutableStateOf(false) }
    SysaTraSettingsRow(
        leading = "✏️",
        title = stringResource(R.string.groups_detail_rename),
        onClick = { showRenameDialog.value = true },
    )
    SysaTraSettingsDivider()
    // Transfer is bound to the screen's transfer flag and dissolve to its delete flag, so those
    // rows open dialogs drawn by CustomGroupDetailScreen.
    settingsGroupContent(
        model = viewModel,
        dto = groupSummary,
        uiState = uiState,
        inviteMenuExpanded = inviteMenuExpanded,
        resetConfirmVisible = resetConfirmVisible,
        transferConfirmVisible = showTransferDialog,
        dissolveConfirmVisible = showDeleteDialog,
    )
    // Confirming closes the dialog first, then asks the view model for a new invite code.
    if (resetConfirmVisible.value) {
        AlertDialog(
            onDismissRequest = { resetConfirmVisible.value = false },
            confirmButton = {
                TextButton(onClick = {
                    resetConfirmVisible.value = false
                    viewModel.resetInviteCode()
                }) { Text(stringResource(R.string.groups_detail_reset_invite_action)) }
            },
            dismissButton = {
                TextButton(onClick = { resetConfirmVisible.value = false }) {
                    Text(stringResource(R.string.groups_detail_cancel))
                }
            },
            title = { Text(stringResource(R.string.groups_detail_reset_invite_title)) },
            text = { Text(stringResource(R.string.groups_detail_reset_invite_message)) },
        )
    }
}

private fun closeDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Sets the flag to true; CustomGroupDetailContent uses it for the manage-members and send-invite
 * buttons.
 */
private fun openMemberActions(state: MutableState<Boolean>) {
    state.value = true
}

/** Null closes the member menu. */
private fun setActiveMember(state: MutableState<GroupMemberDto?>, member: GroupMemberDto?) {
    state.value = member
}

/**
 * Sets a Boolean MutableState to the given value; memberActionButtons uses it to raise its
 * confirmation flag.
 */
private fun setConfirmVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** Null clears the pending removal. */
private fun setRemoveTarget(state: MutableState<GroupMemberDto?>, member: GroupMemberDto?) {
    state.value = member
}

/** Null clears the pending demotion. */
private fun setDemoteTarget(state: MutableState<GroupMemberDto?>, member: GroupMemberDto?) {
    state.value = member
}
