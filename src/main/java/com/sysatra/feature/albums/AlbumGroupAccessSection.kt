/*
 * Lists an album's group grants, each with role chips and a revoke button, and keeps one piece of
 * local state: the grant that is waiting for revoke confirmation. A chip tap goes straight to
 * onRoleChange with that grant's group id. A revoke tap only records the grant. The dialog drawn
 * after the list calls onRevoke once the user confirms, and dismissing or cancelling clears the
 * record without calling anything.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumGroupAccessGrantDto
import com.sysatra.core.model.GroupSummaryDto

/**
 * 「家庭与分组访问」区块：列出已授权的家庭与自定义组，可改角色（查看 / 贡献）或撤销。
 * Revoking asks for confirmation first. groups, selectedGroupId, groupSearch and selectedCount
 * describe the group picker of the sharing sheet and are not shown here.
 */
@Composable
fun AlbumGroupAccessSection(
    grants: List<AlbumGroupAccessGrantDto>,
    groups: List<GroupSummaryDto>,
    selectedGroupId: String?,
    groupSearch: String,
    selectedCount: Int,
    canEdit: Boolean,
    currentUserId: String?,
    onRoleChange: (groupId: String, role: String) -> Unit,
    onRevoke: (groupId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null value means no dialog is showing. Because this uses plain remember, the pending
    // choice lives only as long as this composition.
    var pendingRevoke by remember { mutableStateOf<AlbumGroupAccessGrantDto?>(null) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(AlbumGroupAccessCopy.sectionTitleRes()),
            fontWeight = FontWeight.SemiBold,
            color = SysaTraColors.textPrimary,
        )
        Text(
            text = stringResource(AlbumGroupAccessCopy.sectionIntroRes()),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        // With no grants, the empty title and hint show and the loop below draws nothing. Once any
        // grant exists, the hint is gone.
        if (grants.isEmpty()) {
            Text(
                text = stringResource(AlbumGroupAccessCopy.emptyTitleRes()),
                color = SysaTraColors.textPrimary,
            )
            Text(
                text = stringResource(AlbumGroupAccessCopy.emptyHintRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // Each row's lambdas capture their own grant. onRoleChange is given the grant's groupId,
        // while revoke only stores the grant so that the confirmation dialog can ask first.
        grants.forEach { grant ->
            GroupAccessGrantRow(
                grant = grant,
                canEdit = canEdit,
                onRoleChange = { role -> onRoleChange(grant.groupId, role) },
                onRevoke = { pendingRevoke = grant },
            )
        }
    }
    // The dialog sits outside the Column and shows while a grant is pending. The let binding fixes
    // which grant its buttons act on.
    pendingRevoke?.let { grant ->
        val isFamily = grant.groupType.equals("family", ignoreCase = true)
        // The family check ignores case, so "Family" and "FAMILY" both get the family title and
        // button text. The message resource is chosen from the raw groupType.
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            title = {
                Text(
                    stringResource(
                        if (isFamily) {
                            AlbumGroupAccessCopy.revokeFamilyConfirmTitleRes()
                        } else {
                            AlbumGroupAccessCopy.revokeConfirmTitleRes()
                        },
                    ),
                )
            },
            text = { Text(stringResource(AlbumGroupAccessCopy.revokeConfirmMessageRes(grant.groupType))) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRevoke = null
                        onRevoke(grant.groupId)
                    },
                ) {
                    // Confirming clears the pending grant before passing only the group id to
                    // onRevoke, so the dialog is gone on the next recomposition. The label follows
                    // isFamily and is drawn in the error colour.
                    Text(
                        text = stringResource(
                            if (isFamily) {
                                AlbumGroupAccessCopy.revokeFamilyConfirmButtonRes()
                            } else {
                                AlbumGroupAccessCopy.revokeConfirmButtonRes()
                            },
                        ),
                        color = SysaTraColors.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) {
                    // Cancel, like tapping outside the dialog, just clears the pending grant.
                    Text(stringResource(AlbumGroupAccessCopy.cancelRes()))
                }
            },
        )
    }
}

/**
 * Draws one grant: its name, a "type · member count" line, the two role chips, and a revoke button
 * for editors only.
 */
@Composable
private fun GroupAccessGrantRow(
    grant: AlbumGroupAccessGrantDto,
    canEdit: Boolean,
    onRoleChange: (String) -> Unit,
    onRevoke: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = grant.groupName, color = SysaTraColors.textPrimary)
        // The member-count resource is a format string filled with grant.memberCount, and the two
        // parts are joined with " · ".
        Text(
            text = stringResource(AlbumGroupAccessCopy.groupTypeLabelRes(grant.groupType)) + " · " +
                stringResource(AlbumGroupAccessCopy.memberCountLabelRes(), grant.memberCount),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The viewer chip comes first and the contributor chip second. A chip is selected when
            // grant.role matches it ignoring case. Tapping the selected chip does nothing, so
            // onRoleChange fires only for a real change. When canEdit is false, both chips are
            // disabled.
            listOf(AlbumGroupAccessCopy.Roles.VIEWER, AlbumGroupAccessCopy.Roles.CONTRIBUTOR).forEach { role ->
                FilterChip(
                    selected = grant.role.equals(role, ignoreCase = true),
                    onClick = { if (!grant.role.equals(role, ignoreCase = true)) onRoleChange(role) },
                    enabled = canEdit,
                    label = { Text(stringResource(AlbumGroupAccessCopy.roleLabelRes(role))) },
                )
            }
            // Without edit rights the revoke button is left out entirely rather than disabled.
            if (canEdit) {
                TextButton(onClick = onRevoke) {
                    Text(stringResource(AlbumGroupAccessCopy.revokeButtonRes()), color = SysaTraColors.error)
                }
            }
        }
    }
}
