package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.GroupMemberDto

// ── Composables ───────────────────────────────────────────────────────────────

@Composable
private fun FamilyMemberCell(label: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.titleSmall, color = SysaTraColors.textPrimary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RoleChip(label: String) {
    // A 999.dp radius is larger than the chip, so Compose clamps it to a full pill shape.
    Surface(
        modifier = Modifier.padding(top = 4.dp),
        shape = RoundedCornerShape(999.dp),
        color = SysaTraColors.accent.copy(alpha = 0.14f),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.accent,
        )
    }
}

// ── Member action dialog ──────────────────────────────────────────────────────

@Composable
private fun MemberActionDialog(
    member: GroupMemberDto,
    isAdmin: Boolean,
    isSelf: Boolean,
    onDismiss: () -> Unit,
    onLeave: () -> Unit,
    onPromoteAdmin: () -> Unit,
    onDemoteAdmin: () -> Unit,
    onKick: () -> Unit,
) {
    // The branch order matters: both self checks come before the role checks, so an admin opening
    // their own entry never gets promote, demote or kick. There is no confirm button; every action
    // is a button in the body, and a null displayName shows the fallback string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(member.displayName ?: stringResource(R.string.family_member_fallback)) },
        text = {
            Column {
                // A non-admin gets exactly one action, leaving the group, and only on their own
                // entry.
                if (isSelf && !isAdmin) {
                    // A non-admin can only act on themselves
                    TextButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_leave_group))
                    }
                } else if (isSelf) {
                    // An admin has no actions on themselves
                    Text(
                        text = stringResource(R.string.family_no_actions),
                        color = SysaTraColors.textSecondary,
                    )
                } else if (isAdmin && member.role != "admin") {
                    // Admin viewing a non-admin member
                    TextButton(onClick = onPromoteAdmin, modifier = Modifier.fillMaxWidth()) {
                        // Reached when member.role is anything other than exactly "admin", so any
                        // unknown role counts as non-admin and can be promoted.
                        Text(stringResource(R.string.family_promote_admin))
                    }
                    TextButton(onClick = onKick, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_kick_member))
                    }
                } else if (isAdmin && member.role == "admin") {
                    // Admin viewing another admin
                    TextButton(onClick = onDemoteAdmin, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_demote_admin))
                    }
                    TextButton(onClick = onKick, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_kick_member))
                    }
                } else {
                    // A non-admin viewing someone else has no actions.
                    Text(
                        text = stringResource(R.string.family_no_actions),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls the same onDismiss as tapping outside the dialog.
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}
