/*
 * Shows a dialog summarizing a finished social delivery from a SocialDeliverOutcome: one checklist
 * row for the caption, one for written images, warnings about missing or skipped images, next-step
 * text, and a button that opens the target app. Most text comes from SocialDeliveryChecklistCopy
 * as resource IDs resolved with stringResource. Text that depends on counts or the album title is
 * built from context.resources. Whether the target app is installed is checked once per platform,
 * and that result both enables the open button and shows a not-installed note. ChecklistRow draws
 * each row as a marked title over an indented detail line.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumSpec
import com.sysatra.feature.socialpublish.delivery.SocialTargetAppLauncher

/**
 * Post-delivery checklist: caption copied, images written, next steps.
 */
@Composable
fun SocialDeliveryChecklistDialog(
    outcome: SocialDeliverOutcome,
    onOpenApp: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on platform, so the install lookup runs again only when the platform changes, not on
    // every recomposition; an install made while the dialog is open is not picked up.
    val appInstalled = remember(outcome.platform) {
        SocialTargetAppLauncher.isInstalled(context, outcome.platform)
    }
    // Read once and passed to both the images detail and the next-steps text, so both name the
    // same album.
    val albumTitle = SocialPendingAlbumSpec.albumTitle

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(SocialDeliveryChecklistCopy.checklistTitleRes(outcome.platform))) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ChecklistRow(
                    done = outcome.captionCopied,
                    title = stringResource(SocialDeliveryChecklistCopy.captionCopiedRes()),
                    detail = if (outcome.captionCopied) {
                        stringResource(SocialDeliveryChecklistCopy.captionCopiedDetailRes())
                    } else {
                        stringResource(SocialDeliveryChecklistCopy.captionMissingDetailRes())
                    },
                )
                // Done as soon as at least one asset ID was delivered; with three IDs the row is
                // checked and the detail receives the count 3.
                ChecklistRow(
                    done = outcome.deliveredAssetLocalIds.isNotEmpty(),
                    title = stringResource(SocialDeliveryChecklistCopy.imagesWrittenRes()),
                    detail = SocialDeliveryChecklistCopy.imagesWrittenDetail(
                        context.resources,
                        outcome.deliveredAssetLocalIds.size,
                        albumTitle,
                    ),
                )
                // The two warnings never appear together. With no delivered images only the
                // manual-add warning shows, even if sources were also skipped. The skipped count
                // shows only when some images were written.
                if (outcome.deliveredAssetLocalIds.isEmpty()) {
                    Text(
                        stringResource(SocialDeliveryChecklistCopy.imagesMissingManualRes()),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.warning,
                    )
                } else if (outcome.skippedSourceLocalIds.isNotEmpty()) {
                    Text(
                        SocialDeliveryChecklistCopy.skippedExport(
                            context.resources,
                            outcome.skippedSourceLocalIds.size,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.warning,
                    )
                }
                Text(
                    SocialDeliveryChecklistCopy.nextSteps(
                        context.resources,
                        outcome.platform,
                        albumTitle,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                // onOpenApp runs before onDismiss, so the app launch is requested and then the
                // dialog closes. The button stays disabled when the app was not found.
                SysaTraPrimaryButton(
                    onClick = {
                        onOpenApp()
                        onDismiss()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    enabled = appInstalled,
                    44,
                ) {
                    Text(
                        stringResource(SocialDeliveryChecklistCopy.openAppLabelRes(outcome.platform)),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Explains why the open button above is disabled.
                if (!appInstalled) {
                    Text(
                        stringResource(SocialTargetAppLauncher.notInstalledMessageRes(outcome.platform)),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The confirm button only dismisses and does not open the app.
                Text(stringResource(R.string.social_delivery_checklist_done))
            }
        },
    )
}

@Composable
private fun ChecklistRow(
    done: Boolean,
    title: String,
    detail: String,
) {
    // Done rows pair the check symbol with the success color, and pending rows pair the circle
    // with secondary text color.
    val symbol = if (done) "✓" else "○"
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "$symbol $title",
            style = MaterialTheme.typography.bodyMedium,
            color = if (done) SysaTraColors.success else SysaTraColors.textSecondary,
        )
        // Indented 16dp so the detail reads as belonging to the title above it.
        Text(
            detail,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}
