/*
 * Shows a modal summary after a delivery to the review app, built from a SocialDeliverOutcome. The
 * caption flag and the delivered and skipped id lists become checklist rows and an optional
 * warning, followed by fixed guidance text from SocialDianpingDeliveryCopy. Text comes either from
 * resource ids through stringResource or from Copy helpers that take Resources and the album title
 * and return formatted strings. The dialog keeps no state of its own: the confirm button and an
 * outside dismissal both call the same onDismiss, so the caller decides when the dialog is
 * visible.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumSpec
import com.sysatra.feature.socialpublish.domain.SocialDianpingDeliveryCopy

/** 大众点评投递完成说明。 */
@Composable
fun SocialDianpingDeliveryChecklistDialog(
    outcome: SocialDeliverOutcome,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Resources is needed because some Copy helpers return finished strings rather than resource
    // ids, so they format the album title or the count themselves.
    val resources = context.resources
    // The album title is read once and passed to the images title, the sort hint and the
    // pick-album step, so all three name the same album.
    val albumTitle = SocialPendingAlbumSpec.albumTitle
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(SocialDianpingDeliveryCopy.deliverDoneRes())) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The body repeats the title's deliverDone string, styled as titleSmall, above the
                // checklist.
                Text(
                    text = stringResource(SocialDianpingDeliveryCopy.deliverDoneRes()),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Both the marker and the detail follow captionCopied: when it is false, the row
                // shows the hollow marker and the copy-failed text.
                DianpingChecklistRow(
                    ok = outcome.captionCopied,
                    title = stringResource(SocialDianpingDeliveryCopy.captionCopiedTitleRes()),
                    detail = stringResource(
                        if (outcome.captionCopied) SocialDianpingDeliveryCopy.captionCopiedDetailRes()
                        else SocialDianpingDeliveryCopy.captionCopyFailedRes(),
                    ),
                )
                // The row counts as done when at least one asset id was delivered. For example, 3
                // ids give a check mark and a detail formatted with 3, while 0 ids give the hollow
                // marker with a detail formatted with 0.
                DianpingChecklistRow(
                    ok = outcome.deliveredAssetLocalIds.isNotEmpty(),
                    title = SocialDianpingDeliveryCopy.imagesWrittenTitle(resources, albumTitle),
                    detail = SocialDianpingDeliveryCopy.imagesWrittenDetail(
                        resources,
                        outcome.deliveredAssetLocalIds.size,
                    ),
                )
                // The warning appears only when some sources were skipped, and the skipped count
                // is the format argument. For example, 2 skipped ids produce the string formatted
                // with 2, in the warning color.
                if (outcome.skippedSourceLocalIds.isNotEmpty()) {
                    Text(
                        text = stringResource(
                            R.string.social_delivery_skipped_export,
                            outcome.skippedSourceLocalIds.size,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.warning,
                    )
                }
                Text(
                    text = stringResource(SocialDianpingDeliveryCopy.albumClearPolicyRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                Text(
                    text = SocialDianpingDeliveryCopy.albumSortHint(resources, albumTitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                // The next-steps heading uses the primary text color. The three steps after it use
                // the secondary color and appear in a fixed order: open the app, pick the album,
                // then paste and publish.
                Text(
                    text = stringResource(SocialDianpingDeliveryCopy.nextStepsRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(SocialDianpingDeliveryCopy.stepOpenReviewAppRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                Text(
                    text = SocialDianpingDeliveryCopy.stepPickAlbum(resources, albumTitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                Text(
                    text = stringResource(SocialDianpingDeliveryCopy.stepPastePublishRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Confirming does nothing beyond calling onDismiss.
                Text(stringResource(R.string.action_got_it))
            }
        },
    )
}

/**
 * Prefixes the title with a check mark in the success color when ok, or a hollow circle in the
 * secondary color when not. The detail sits beneath it, indented 16dp.
 */
@Composable
private fun DianpingChecklistRow(
    ok: Boolean,
    title: String,
    detail: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "${if (ok) "✓" else "○"} $title",
            style = MaterialTheme.typography.bodyMedium,
            color = if (ok) SysaTraColors.success else SysaTraColors.textSecondary,
        )
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}
