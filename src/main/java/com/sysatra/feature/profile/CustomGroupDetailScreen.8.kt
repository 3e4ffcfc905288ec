package com.sysatra.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.feature.shared.FamilyPendingJoinLogic

/**
 * Member cell showing an initial avatar, name and at most one role badge.
 */
@Composable
private fun CustomGroupMemberCell(
    dto: GroupMemberDto,
    creatorId: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before clickable so the ripple stays inside the rounded corners; padding after
    // clickable keeps the padded area tappable.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
    ) {
        // A null or empty display name yields "?", so the avatar is never blank.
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
        // Creator check runs first, so a creator whose role is also "admin" gets only the owner
        // badge; the else-if caps the cell at one badge.
        if (FamilyPendingJoinLogic.isCreatorBadge(dto.userId, creatorId, dto.role)) {
            RoleBadge(text = stringResource(R.string.groups_detail_owner_badge))
        } else if (dto.role == "admin") {
            RoleBadge(text = stringResource(R.string.groups_detail_admin_badge))
        }
    }
}

@Composable
private fun RoleBadge(text: String) {
    // A 999.dp radius is clamped to half the badge height, giving a pill of any width.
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
