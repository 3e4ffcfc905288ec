package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto

/**
 * This only ever sets the flag to true; clearing it is left to whoever holds the state.
 */
private fun show(state: MutableState<Boolean>) {
    state.value = true
}

@Composable
private fun JoinRequestItem(
    item: FamilyJoinRequestDto,
    viewModel: CustomGroupDetailViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(SysaTraColors.warning, RoundedCornerShape(2.dp)),
        )
        // Only a null name falls back to the generic member label; an empty or blank name is shown
        // as is, unlike the message check below.
        Text(
            text = item.displayName ?: stringResource(R.string.groups_detail_member_fallback),
            style = MaterialTheme.typography.bodyLarge,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.Medium,
        )
        // A null or blank message adds no child, so the 12 dp column spacing does not leave an
        // empty gap above the buttons.
        item.message?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons get weight 1f, so they split the row evenly; fillMaxWidth is off and
            // the width is left to the weight.
            SysaTraPrimaryButton(
                onClick = { viewModel.approveRequest(item.id) },
                modifier = Modifier.weight(1f),
                height = 44,
                fillMaxWidth = false,
            ) {
                Text(stringResource(R.string.groups_detail_join_request_approve))
            }
            SysaTraSecondaryOutlinedButton(
                onClick = { viewModel.rejectRequest(item.id) },
                modifier = Modifier.weight(1f),
                height = 44,
                fillMaxWidth = false,
            ) {
                Text(stringResource(R.string.groups_detail_join_request_reject))
            }
        }
    }
}

// A member can be opened by managers, or by the member themself.
private fun onMemberClick(
    canManage: Boolean,
    currentUserId: String?,
    selectedMember: MutableState<GroupMemberDto>,
    member: GroupMemberDto,
) {
    // When neither check holds, the click is ignored and the current selection stays unchanged.
    if (canManage || member.userId == currentUserId) {
        selectedMember.value = member
    }
}
