package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto

private fun selectUiState(state: State<FamilyHomeUiState>): FamilyHomeUiState = state.value

/**
 * Passing null clears the selection.
 */
private fun setSelectedMember(state: MutableState<GroupMemberDto?>, dto: GroupMemberDto?) {
    state.value = dto
}

// Bottom sheet listing the members that can take over ownership; selecting one reports its user id.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransferOwnershipSheet(
    list: List<GroupMemberDto>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = SysaTraColors.background,
    ) {
        Column(Modifier.padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.family_select_new_owner),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // A null displayName falls back to the generic member label. Only role "admin" gets
            // the admin subtitle; every other role, "owner" included, shows the member label.
            list.forEach { m ->
                val name = m.displayName ?: stringResource(R.string.family_member_fallback)
                // Each row's click lambda is remembered per member and onSelect, so recomposition
                // reuses it; it reports the member's userId, not the DTO.
                SysaTraSettingsRow(
                    emoji = "👤",
                    title = name,
                    subtitle = if (m.role == "admin") stringResource(R.string.family_role_admin) else stringResource(R.string.family_member_fallback),
                    showChevron = false,
                    showDivider = true,
                    onClick = remember(onSelect, m) { { onSelect(m.userId) } },
                )
            }
            // An empty list shows this message under the title instead of leaving the sheet blank.
            if (list.isEmpty()) {
                Text(
                    stringResource(R.string.family_no_transfer_candidates),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(24.dp),
                )
            }
        }
    }
}

/**
 * Row for one member whose subtitle maps "owner" to the creator label and "admin" to the admin
 * label. Matching is exact, so any other or null role shows the member label.
 */
@Composable
private fun MemberRow(
    m: GroupMemberDto,
    onClick: () -> Unit,
) {
    val roleLabel = when (m.role) {
        "owner" -> stringResource(R.string.family_role_creator)
        "admin" -> stringResource(R.string.family_role_admin)
        else -> stringResource(R.string.family_member_fallback)
    }
    val name = m.displayName ?: stringResource(R.string.family_member_fallback)
    SysaTraSettingsRow(
        emoji = "👤",
        title = name,
        subtitle = roleLabel,
        showDivider = true,
        onClick = onClick,
    )
}
