package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto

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
    val state = uiState.value
    // The full-screen spinner is shown only before any group has arrived. Once a group exists, a
    // reload keeps the content visible and uses the overlay at the end instead.
    if (state.isLoading && group == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }
    // If loading has finished and there is still no group, nothing is drawn. Past this point the
    // group is non-null for every section below.
    val resolvedGroup = group ?: return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scroll is applied before background and padding, so the 24dp margins scroll with the
        // content and the background fills the padded area too.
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
                    TextButton(onClick = { closeDialog(showConfirmDialog) }) {
                        Text(stringResource(R.string.groups_detail_manage_members))
                    }
                }
            }

            // The heading appears only when there is at least one request, so an empty list does
            // not leave a bare title.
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
                        pendingRequestItem(request = request, viewModel = viewModel)
                    }
                }
            }

            Text(
                text = stringResource(R.string.groups_detail_members_section),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )

            // The grid receives the owner id from the group rather than relying on isOwner, so the
            // owner can be marked for every viewer.
            CustomGroupMemberGrid(
                members = members,
                ownerId = resolvedGroup.ownerId,
                onMemberClick = { member -> onMemberClicked(isOwner, selfId, selectedMember, member) },
            )

            Text(
                text = stringResource(R.string.groups_detail_invite_section),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )

            Surface(
                shape = RoundedCornerShape(SysaTraRadius.lg.dp),
                color = SysaTraColors.surface,
            ) {
                inviteCard(
                    canInvite = canInvite,
                    canShare = canShare,
                    group = resolvedGroup,
                    onShare = onShare,
                )
            }

            // Owners get the management group. Everyone else gets a single full-width invite
            // button in its place.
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

        // The overlay is declared after the Column in the same Box, so it draws on top of the
        // content. The 0.92 alpha lets the page show faintly underneath.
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
