package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * Preview of the invited group, with a single action that asks to join it.
 */
@Composable
private fun JoinInviteFamilyPreviewBody(ui: JoinFamilyPreviewUi, busy: Boolean, onJoin: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        // The cover's content description includes the group name, so screen readers can tell
        // albums apart.
        GroupCoverThumb(
            coverImageUrl = ui.coverImageUrl,
            dark = SysaTraScheme.isDark,
            contentDescription = stringResource(
                AlbumsScreenCopy.a11yAlbumCover(ui.groupName),
            ),
            modifier = Modifier.size(72.dp),
            shape = CircleShape,
        )
        Text(ui.groupName, color = SysaTraColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(AlbumsScreenCopy.INVITE_JOIN_PREVIEW_HINT), color = SysaTraColors.textSecondary)
        // While busy the button is disabled, so onJoin cannot fire again and send a second join
        // request before the first finishes.
        SysaTraPrimaryButton(
            onClick = onJoin,
            enabled = !busy,
        ) {
            // A spinner replaces the label while the join request is running.
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(InviteJoinCopy.previewApplyRes()))
            }
        }
    }
}

/**
 * Shown after a join request has been sent and is waiting for approval.
 */
@Composable
private fun JoinInvitePendingBody(ui: JoinPendingUi?, busy: Boolean, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ui may be null, so the group name falls back to an empty string and the title still
        // renders, just without a name.
        Text(
            stringResource(InviteJoinCopy.waitingTitleRes(), ui?.groupName.orEmpty()),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(InviteJoinCopy.waitingSubtitleRes()),
            color = SysaTraColors.textSecondary,
        )
        Column(
            Modifier.fillMaxWidth().background(SysaTraColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            Text(stringResource(InviteJoinCopy.waitingHintRes()), color = SysaTraColors.textPrimary)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(InviteJoinCopy.waitingAutoRefreshRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Close is disabled while busy, so the sheet cannot be dismissed in the middle of a
        // request.
        SysaTraSecondaryOutlinedButton(
            onClick = onClose,
            enabled = !busy,
        ) {
            Text(stringResource(AlbumsScreenCopy.INVITE_JOIN_WAITING_CLOSE))
        }
    }
}
