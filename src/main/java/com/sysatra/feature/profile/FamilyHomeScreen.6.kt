package com.sysatra.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.feature.shared.FamilyPendingJoinLogic

@Composable
private fun FamilyMemberGrid(
    members: List<GroupMemberDto>,
    creatorUserId: String,
    onMemberTap: (GroupMemberDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 固定四列、均分剩余宽度、每格头像+名字居中；名多时省略号。
    val columns = 4
    val colGap = 12.dp
    val rowGap = 16.dp
    // An empty member list gives no rows, so the grid draws nothing.
    val chunks = members.chunked(columns)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in chunks) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(colGap),
                verticalAlignment = Alignment.Top,
            ) {
                for (m in row) {
                    FamilyMemberCell(
                        member = m,
                        creatorUserId = creatorUserId,
                        onTap = { onMemberTap(m) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a short last row with empty weighted slots so its cells keep the width of
                // full rows. For example, 6 members give rows of 4 and 2, and the second row gets
                // 2 spacers.
                repeat(columns - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun FamilyMemberCell(
    member: GroupMemberDto,
    creatorUserId: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before clickable so the ripple follows the rounded corners. Padding after it
    // keeps the padded area tappable.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onTap)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // A null or empty name falls back to "?" for the avatar letter.
        val initial = member.displayName?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = SysaTraColors.accent.copy(alpha = 0.16f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = initial,
                    color = SysaTraColors.accent,
                )
            }
        }
        Text(
            text = member.displayName ?: stringResource(R.string.family_member_fallback),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Checked before the admin role, so a creator never shows both chips. The role match is
        // exact and case-sensitive.
        val isOwnerRow = FamilyPendingJoinLogic.isCreatorBadge(member.userId, creatorUserId, member.role)
        if (isOwnerRow) {
            RoleChip(stringResource(R.string.family_role_owner))
        } else if (member.role == "admin") {
            RoleChip(stringResource(R.string.family_role_admin))
        }
    }
}
