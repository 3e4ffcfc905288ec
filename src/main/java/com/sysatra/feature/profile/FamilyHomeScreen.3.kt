package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraSectionLabel
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.GroupMemberDto

@Composable
private fun FamilyHomeContent(
    state: State<FamilyHomeUiState>,
    model: FamilyHomeViewModel,
    isOwner: Boolean,
    showAccount: Boolean,
    canTransfer: Boolean,
    innerPadding: PaddingValues,
    onShare: (family: FamilySummary, isOwner: Boolean) -> Unit,
    showShareSheet: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>,
    showMemberSheet: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showDisbandDialog: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>,
) {
    val ui = state.value

    when {
        ui.isLoading && ui.family == null -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(modifier = Modifier.padding(48.dp))
            }
        }

        else -> {
            val nonNullFamily = ui.family ?: return
            // Pending requests are shown to the owner, or when any member has the admin role
            val isOwnerOrAdmin =
                isOwner || ui.members.any { it.role == "admin" }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .background(color = SysaTraColors.background)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Group header: name + member count subtitle
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = nonNullFamily.name,
                        style = MaterialTheme.typography.headlineMedium,
                        color = SysaTraColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = stringResource(
                            R.string.groups_member_count_line,
                            nonNullFamily.memberCount,
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = SysaTraColors.textSecondary,
                    )
                }

                Spacer(Modifier.height(16.dp))

                SysaTraSettingsGroup(header = "") {
                    FamilyActionsSection(
                        family = nonNullFamily,
                        onShare = onShare,
                        isOwner = isOwner,
                        model = model,
                        showShareSheet = showShareSheet,
                        state = state,
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Consent section - own settings group
                SysaTraSettingsGroup(header = stringResource(R.string.family_original_consent_section)) {
                    ConsentSection(state = state, model = model)
                }
                Text(
                    text = stringResource(R.string.family_original_consent_footer),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )

                // Pending requests section
                if (isOwnerOrAdmin && ui.pendingRequests.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    SysaTraSectionLabel(
                        text = stringResource(R.string.family_pending_section),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ui.pendingRequests.forEach { dto ->
                            val onApprove = remember(model, dto) {
                                { onApproveRequest(model, dto) }
                            }
                            val onDecline = remember(model, dto) {
                                { onDeclineRequest(model, dto) }
                            }
                            FamilyPendingJoinRequestCard(
                                dto = dto,
                                onApprove = onApprove,
                                onDecline = onDecline,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Members grid header
                SysaTraSectionLabel(
                    text = stringResource(
                        R.string.family_members_section,
                        ui.members.size,
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                )

                // Members grid
                val members = ui.members
                val ownerId = nonNullFamily.ownerId
                val onMemberClick = remember {
                    { member: GroupMemberDto -> onMemberSelected(selectedMember, showMemberSheet, member) }
                }
                FamilyMemberGrid(
                    members = members,
                    ownerId = ownerId,
                    onMemberClick = onMemberClick,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                )

                // Management section (owner only) - own settings group
                if (isOwner) {
                    Spacer(Modifier.height(20.dp))
                    SysaTraSettingsGroup(header = stringResource(R.string.family_management_section)) {
                        ManagementSection(
                            canTransfer = canTransfer,
                            showTransferDialog = showTransferDialog,
                            showLeaveDialog = showLeaveDialog,
                            showDisbandDialog = showDisbandDialog,
                        )
                    }
                }

                // Account section - own settings group
                if (showAccount) {
                    Spacer(Modifier.height(20.dp))
                    SysaTraSettingsGroup(header = stringResource(R.string.family_account_section)) {
                        AccountSection(showDeleteAccountDialog = showDeleteAccountDialog)
                    }
                }

                if (ui.actionFailed) {
                    Text(
                        text = stringResource(R.string.profile_action_failed),
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.error,
                    )
                }
            }
        }
    }
}
