package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.design.theme.SysaTraTypography
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.feature.shared.FamilyPendingJoinLogic

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyHomeScreen(
    onNavigateBack: () -> Unit,
    onShareInvite: (familyName: String, inviteCode: String) -> Unit,
    onFamilyLeft: () -> Unit,
    viewModel: FamilyHomeViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These flags use remember, not rememberSaveable, so every open dialog and the selected member
    // reset on a configuration change.
    var showLeave by remember { mutableStateOf(false) }
    var showDisband by remember { mutableStateOf(false) }
    var showEditNickname by remember { mutableStateOf(false) }
    var showAddMember by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
    var showMemberActions by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Keyed on Unit, so this refreshes once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Ownership and leave rights are computed above the state switch. The dialogs drawn outside
    // the Scaffold need them whatever state variant is current.
    val isOwner = FamilyPendingJoinLogic.isOwner(
        currentUserId = uiState.currentUserId,
        family = uiState.family,
        members = uiState.members,
    )
    val canLeave = FamilyPendingJoinLogic.canLeave(
        currentUserId = uiState.currentUserId,
        family = uiState.family,
        members = uiState.members,
    )
    // This is an exact, case-sensitive match on "owner". An empty member list gives false, which
    // hides the transfer action.
    val hasOtherMembers = uiState.members.any { it.role != "owner" }

    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.family_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
            )
        },
    ) { paddingValues ->
        when (val ui = uiState) {
            is FamilyHomeUiState.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is FamilyHomeUiState.Error -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            stringResource(R.string.family_load_failed),
                            color = SysaTraColors.text,
                        )
                        // Retry calls the same refresh as the initial load.
                        TextButton(onClick = viewModel::refresh) {
                            Text(stringResource(R.string.retry))
                        }
                    }
                }
            }
            is FamilyHomeUiState.NoFamily -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.family_not_in_family),
                        color = SysaTraColors.textMuted,
                    )
                }
            }
            is FamilyHomeUiState.Ready -> {
                // A Ready state that carries an error message replaces the whole family view with
                // the message and a retry, not an inline banner.
                if (ui.errorMessage != null) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(paddingValues).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            ui.errorMessage,
                            color = SysaTraColors.text,
                        )
                        // Retry here reloads through refresh, the same as the Error state.
                        TextButton(onClick = viewModel::refresh) {
                            Text(stringResource(R.string.retry))
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                    // Header
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Center the avatar + name + member count.
                        Box(
                            modifier = Modifier
                                .padding(top = 18.dp)
                                .size(76.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(SysaTraColors.primaryTint),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The initials come from the same display name as the title, including
                            // the default-family fallback.
                            Text(familyInitials(displayName(ui.family, stringResource(R.string.home_default_family))), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = SysaTraColors.primary)
                        }
                        // Family name + edit (owner) — same row for alignment.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                displayName(ui.family, stringResource(R.string.home_default_family)),
                                color = SysaTraColors.text,
                                style = SysaTraTypography.titleLarge,
                            )
                            if (isOwner) {
                                IconButton(
                                    onClick = { showEditNickname = true },
                                    modifier = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        Icons.Outlined.Edit,
                                        contentDescription = stringResource(R.string.edit),
                                        tint = SysaTraColors.textMuted,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            }
                        }
                        // The count covers every member, the owner included.
                        Text(stringResource(R.string.family_members_count, ui.members.size), color = SysaTraColors.textMuted, style = SysaTraTypography.bodySmall)
                    }

                    // Members list
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            stringResource(R.string.family_members_title),
                            color = SysaTraColors.textMuted,
                            letterSpacing = 1.sp,
                            style = SysaTraTypography.badge,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                        // isOwner here is the viewer's ownership, not the listed member's. It
                        // decides whether a row offers management.
                        ui.members.forEach { member ->
                            MemberRow(
                                member = member,
                                isSelf = member.userId == ui.currentUserId,
                                isOwner = isOwner,
                                onManage = {
                                    selectedMember = member
                                    showMemberActions = true
                                },
                            )
                        }

                        // Only the owner gets the add-member entry.
                        if (isOwner) {
                            Spacer(Modifier.height(8.dp))
                            androidx.compose.material3.OutlinedButton(
                                onClick = { showAddMember = true },
                                modifier = Modifier.fillMaxWidth().height(40.dp),
                                shape = RoundedCornerShape(SysaTraRadius.button),
                            ) {
                                Text(stringResource(R.string.family_add_member), style = SysaTraTypography.labelMedium)
                            }
                        }
                    }

                    // Share invitation
                    Spacer(Modifier.height(12.dp))
                    // A missing family still calls onShareInvite, with an empty name (empty
                    // fallback, not the default family label) and an empty invite code.
                    Button(
                        onClick = { onShareInvite(displayName(ui.family, ""), ui.family?.inviteCode ?: "") },
                        modifier = Modifier.padding(horizontal = 24.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp)),
                        colors = ButtonDefaults.buttonColors(containerColor = SysaTraColors.primary),
                    ) { Text(stringResource(R.string.family_invite_members), color = SysaTraColors.background, style = SysaTraTypography.labelLarge) }

                    // Leave family
                    if (canLeave) {
                        Spacer(Modifier.height(20.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SysaTraRadius.button))
                                .border(1.dp, Color(0x33FF8C00), RoundedCornerShape(SysaTraRadius.button))
                                .clickable { showLeave = true }
                                .padding(horizontal = 18.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = stringResource(R.string.family_leave), tint = SysaTraColors.primary, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.family_leave), color = SysaTraColors.primary, style = SysaTraTypography.labelLarge)
                        }
                    }

                    // Transfer ownership (owner only, when other members exist)
                    if (isOwner && hasOtherMembers) {
                        Spacer(Modifier.height(12.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SysaTraRadius.button))
                                .border(1.dp, Color(0x33FF8C00), RoundedCornerShape(SysaTraRadius.button))
                                .clickable { showTransfer = true }
                                .padding(horizontal = 18.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.SwapHoriz, contentDescription = stringResource(R.string.family_transfer_ownership), tint = SysaTraColors.primary, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.family_transfer_ownership), color = SysaTraColors.primary, style = SysaTraTypography.labelLarge)
                        }
                    }

                    // Disband family (owner only)
                    if (isOwner) {
                        Spacer(Modifier.height(12.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SysaTraRadius.button))
                                .border(1.dp, Color(0x55FF4D4F), RoundedCornerShape(SysaTraRadius.button))
                                .clickable { showDisband = true }
                                .padding(horizontal = 18.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.family_disband), tint = SysaTraColors.error, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.family_disband), color = SysaTraColors.error, style = SysaTraTypography.labelLarge)
                        }
                    }
                    }
                }
            }
        }
    }

    // ── Dialogs & Sheets ──
    if (showLeave) {
        // The leave, disband and transfer dialogs sit outside the state switch. They stay up if a
        // refresh briefly moves the state to Loading. The dialog closes as soon as the view model
        // call is made; onFamilyLeft is passed on for the view model to call.
        AlertDialog(
            onDismissRequest = { showLeave = false },
            confirmButton = { TextButton(onClick = { viewModel.leaveFamily(onFamilyLeft); showLeave = false }, colors = ButtonDefaults.textButtonColors(contentColor = SysaTraColors.error)) { Text(stringResource(R.string.family_leave_confirm)) } },
            dismissButton = { TextButton(onClick = { showLeave = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.family_leave_title)) },
            text = { Text(stringResource(R.string.family_leave_body)) },
        )
    }

    if (showDisband) {
        AlertDialog(
            onDismissRequest = { showDisband = false },
            confirmButton = { TextButton(onClick = { viewModel.disbandFamily(onFamilyLeft); showDisband = false }, colors = ButtonDefaults.textButtonColors(contentColor = SysaTraColors.error)) { Text(stringResource(R.string.family_disband_confirm_button)) } },
            dismissButton = { TextButton(onClick = { showDisband = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.family_disband_title)) },
            text = { Text(stringResource(R.string.family_disband_body)) },
        )
    }

    if (showAddMember) {
        AlertDialog(
            onDismissRequest = { showAddMember = false },
            confirmButton = { TextButton(onClick = { viewModel.refresh(); showAddMember = false }, colors = ButtonDefaults.textButtonColors(contentColor = SysaTraColors.error)) { Text(stringResource(R.string.family_member_remove_confirm_button)) } },
            dismissButton = { TextButton(onClick = { showAddMember = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.family_remove_confirm_title)) },
            text = { Text(stringResource(R.string.family_remove_confirm_body)) },
        )
    }

    // Edit family name sheet (owner only)
    if (showEditNickname) {
        // With no family loaded, the sheet opens with an empty name field.
        val currentName = uiState.family?.name.orEmpty()
        EditNicknameSheet(
            title = stringResource(R.string.family_name_title),
            field = stringResource(R.string.family_name_field),
            name = currentName,
            onDismiss = { showEditNickname = false },
            onSave = { newName ->
                viewModel.updateFamilyName(newName)
                showEditNickname = false
            },
        )
    }

    // Member action dialog
    val activeMember = selectedMember
    // selectedMember is a delegated var and cannot be smart-cast, so it is copied into
    // activeMember first. The dialog needs both the flag and a non-null member.
    if (showMemberActions && activeMember != null) {
        // Own-row detection matches MemberRow's isSelf, so both agree on which entry is the
        // viewer.
        val isSelfMember = activeMember.userId == uiState.currentUserId
        // onRemoveConfirm closes this dialog but keeps selectedMember set, because the removal
        // confirmation below reads activeMember. Clearing it here would stop that dialog from
        // showing. onLeave hands off to the shared leave confirmation, so leaving from a member
        // row asks the same question as the Leave button.
        MemberActionDialog(
            member = activeMember,
            isOwner = isOwner,
            isSelf = isSelfMember,
            onDismiss = {
                showMemberActions = false
                selectedMember = null
            },
            onLeave = {
                showMemberActions = false
                selectedMember = null
                showLeave = true
            },
            onTransfer = {
                viewModel.transferOwnership(activeMember.userId)
                showMemberActions = false
                selectedMember = null
            },
            onRemove = {
                viewModel.removeMember(activeMember.userId)
                showMemberActions = false
                selectedMember = null
            },
            onRemoveConfirm = {
                showMemberActions = false
                showDelete = true
            },
        )
    }

    // Confirm removal dialog
    if (showDelete && activeMember != null) {
        // The title uses the member's nickname and falls back to a string resource when the
        // nickname is null. Confirming removes the member, then clears the selection; cancelling
        // only closes this dialog.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeMember(activeMember.userId)
                    showDelete = false
                    selectedMember = null
                }, colors = ButtonDefaults.textButtonColors(contentColor = SysaTraColors.error)) { Text(stringResource(R.string.family_member_remove_confirm_button)) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.family_member_remove_title, activeMember.nickname ?: stringResource(R.string.family_member_nickname_fallback))) },
            text = { Text(stringResource(R.string.family_member_remove_body)) },
        )
    }

    // Transfer ownership sheet
    if (showTransfer) {
        // This uses the same role != "owner" filter as hasOtherMembers, so the sheet lists exactly
        // the members whose presence showed the transfer button. The list is recomputed on each
        // recomposition, so it follows refreshes while the sheet is open.
        val eligibleMembers = uiState.members.filter { it.role != "owner" }
        TransferOwnershipSheet(
            members = eligibleMembers,
            onDismiss = { showTransfer = false },
            onSelect = { userId ->
                viewModel.transferOwnership(userId)
                showTransfer = false
            },
        )
    }
}
