package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.model.GroupSummaryDto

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
    // This toggle reads requireApproval from uiState, while the invite-code toggle below reads the
    // dto passed in.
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

    // The Box anchors the DropdownMenu to the expiry row, so the menu opens at the row rather than
    // at the column's origin.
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
            // Each item closes the menu before calling the view model. The "never" choice sends 0
            // days, while week and month send 7 and 30.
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
    // The reset, transfer and dissolve rows only raise their caller-owned confirmation flags. The
    // action runs wherever those flags are handled.
    SysaTraSettingsRow(
        leading = "🔄",
        title = stringResource(R.string.groups_detail_reset_invite),
        onClick = { resetConfirmVisible.value = true },
    )

    // Ownership can only be transferred when the group has a member other than the owner.
    if (uiState.value.members.any { it.role != "owner" }) {
        // The divider sits inside the condition so that no doubled divider is left when the
        // transfer row is hidden.
        SysaTraSettingsDivider()
        SysaTraSettingsRow(
            leading = "👑",
            title = stringResource(R.string.groups_detail_transfer),
            onClick = { transferConfirmVisible.value = true },
        )
    }
    SysaTraSettingsDivider()
    SysaTraSettingsRow(
        leading = "💥",
        title = stringResource(R.string.groups_detail_dissolve),
        onClick = { dissolveConfirmVisible.value = true },
    )
}
