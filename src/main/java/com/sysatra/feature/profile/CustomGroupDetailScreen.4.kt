package com.sysatra.feature.profile

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.parseInviteExpiryMillis
import java.util.Date

@Composable
private fun GroupInviteSection(
    aceptaInvitaciones: Boolean,
    canShare: Boolean,
    data: GroupSummaryDto,
    onInviteAction: (inviteCode: String, groupName: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The disabled notice wins over the hint, so the hint shows only when invitations are
        // accepted and sharing is allowed; otherwise neither text appears.
        if (!aceptaInvitaciones) {
            Text(
                text = stringResource(R.string.groups_detail_invite_disabled_notice),
                color = SysaTraColors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (canShare) {
            Text(
                text = stringResource(R.string.groups_detail_invite_hint),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The code stays visible even when invitations are off, only dimmed.
        Text(
            text = data.inviteCode,
            color = if (aceptaInvitaciones) SysaTraColors.textPrimary else SysaTraColors.textTertiary,
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FontFamily.Monospace,
        )
        // The expiry line is left out when there is no timestamp, when parsing yields null, or
        // when invitations are off.
        val expiryMs = data.inviteCodeExpiresAt?.let { parseInviteExpiryMillis(it) }
        if (aceptaInvitaciones && expiryMs != null) {
            val context = LocalContext.current
            // The medium date format follows the device locale and shows the date only, without a
            // time.
            val formattedExpiry = DateFormat.getMediumDateFormat(context).format(Date(expiryMs))
            Text(
                text = stringResource(R.string.groups_invite_expires_on, formattedExpiry),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // The button is disabled whenever invitations are not accepted.
        SysaTraPrimaryButton(
            onClick = { onInviteAction(data.inviteCode, data.name) },
            enabled = aceptaInvitaciones,
        ) {
            Text(stringResource(R.string.groups_invite_action))
        }
    }
}
