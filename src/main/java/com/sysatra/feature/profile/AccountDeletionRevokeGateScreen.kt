/*
 * Renders the full-screen gate for an account whose deletion is pending, offering to revoke the
 * deletion or to go on with it. The caller owns all state: it passes the purge timestamp, the busy
 * and failed flags and both callbacks, and this composable only reads them and forwards taps. The
 * timestamp becomes a localized date through AccountDeletionRevokePolicy, with a date-less line
 * used when that yields null. While busy is set, both buttons get enabled = false and a spinner is
 * drawn over the content.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * Shown when the account state is `deletion_pending`: offers to revoke the scheduled deletion
 * or to continue with it.
 */
@Composable
fun AccountDeletionRevokeGateScreen(
    purgeAfterIso: String?,
    busy: Boolean,
    failed: Boolean,
    onRevoke: () -> Unit,
    onContinueDeletion: () -> Unit,
) {
    // The call passes no zone or locale, so the device defaults apply. The result is null for a
    // null, blank or unparseable value; for example, a timestamp without an offset is rejected by
    // OffsetDateTime.parse.
    val scheduledDate = AccountDeletionRevokePolicy.scheduledDateLabel(purgeAfterIso)
    // A null label picks the fallback string, so the screen never shows a blank or broken date
    // line.
    val dateLine = if (scheduledDate != null) {
        stringResource(R.string.account_deletion_revoke_scheduled, scheduledDate)
    } else {
        stringResource(R.string.account_deletion_revoke_scheduled_fallback)
    }

    // A Box wraps the column so that the busy spinner can be layered over the content instead of
    // taking up space in the layout.
    Box(modifier = Modifier.fillMaxSize().background(SysaTraColors.background)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 32.dp),
        ) {
            Spacer(Modifier.height(48.dp))

            Text(
                text = stringResource(R.string.account_deletion_revoke_title),
                style = MaterialTheme.typography.headlineSmall,
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.account_deletion_revoke_message),
                style = MaterialTheme.typography.bodyLarge,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = dateLine,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            // This flag is separate from busy, so the error line stays visible during a retry
            // until the caller clears failed.
            if (failed) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.account_deletion_revoke_failed),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The weight takes all leftover height, which pins the buttons to the bottom. When the
            // error line appears, this gap shrinks and the buttons stay in place.
            Spacer(Modifier.weight(1f))

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both actions share the busy flag: while it is set neither can be tapped, so a
                // second choice cannot be made while one is in progress.
                // The labels are the shared lambdas of ComposableSingletons$AccountDeletionRevokeGateScreenKt.
                SysaTraPrimaryButton(
                    onClick = onRevoke,
                    enabled = !busy,
                    content = `ComposableSingletons$AccountDeletionRevokeGateScreenKt`.undoButtonText,
                )

                // The fixed 50dp height and the md radius give the secondary action a fixed size
                // and corner shape.
                OutlinedButton(
                    onClick = onContinueDeletion,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    content = `ComposableSingletons$AccountDeletionRevokeGateScreenKt`.continueButtonText,
                )
            }
        }

        // The spinner is a later child of the Box, so it is drawn on top of the column, centred on
        // the whole screen.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = SysaTraColors.primary,
            )
        }
    }
}
