/*
 * Builds the sheet for requesting original photos. It picks a preview layout or a
 * single-confirmation layout from the target list, then asks AlbumOriginalRequestPlanner for the
 * title, an optional names line and the body text, using the current resources. Hint text comes
 * from OriginalRequestCopy and from the auto-save flag collected off a Hilt-provided view model.
 * The two buttons return control to the caller through onSubmit and onDismiss. The sheet keeps no
 * request state of its own, so the caller must flip isSubmitting to lock the buttons and show
 * progress.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.shared.AlbumOriginalRequestPlanner.PhotographerTarget

/**
 * Modal sheet that previews an original-photo request for [targets] and
 * lets the user submit it or dismiss the sheet.
 *
 * The caller owns [targets]/[albumTitle]/[isSubmitting]; the sheet only
 * reads the auto-save preference to pick the matching hint text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestOriginalBottomSheet(
    albumTitle: String,
    targets: List<PhotographerTarget>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Skipping the partial state makes the sheet move straight between hidden and fully expanded,
    // so the buttons at the bottom are visible without a drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Whether originals are saved automatically; picks the save hint text.
    val prefsViewModel: SaveableOriginalsBannerViewModel = hiltViewModel()
    // Starts as false, so the manual-save hint shows until the preference emits its first value;
    // collection pauses while the lifecycle is below started.
    val autoSaveEnabled by prefsViewModel.originalAutoSaveEnabled
        .collectAsStateWithLifecycle(initialValue = false)
    val resources = LocalContext.current.resources

    // Preview mode covers several targets or any album-scoped one. Two targets, or one target with
    // scope "album", give the preview title plus a names line, while a single target of another
    // scope gets the confirm title only. An empty list also falls to the confirm branch.
    val showPreview = targets.size > 1 ||
        targets.any { it.scope == "album" }
    val title = if (showPreview) {
        AlbumOriginalRequestPlanner.previewTitle(resources, albumTitle, targets)
    } else {
        AlbumOriginalRequestPlanner.confirmTitle(resources, targets)
    }
    val namesLine = if (showPreview) {
        AlbumOriginalRequestPlanner.namesLine(resources, targets)
    } else {
        null
    }
    val confirmBody = AlbumOriginalRequestPlanner.confirmBody(resources, targets)
    // An empty target list or a request already in flight disables submit.
    val canSubmit = targets.isNotEmpty() && !isSubmitting

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Present only in preview mode, with its own spacer so the single-target layout has no
            // extra gap.
            namesLine?.let { names ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = names,
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = confirmBody,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
            )

            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(OriginalRequestCopy.purposeHintRes()),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textSecondary,
            )

            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(
                    if (autoSaveEnabled) R.string.shared_original_request_save_auto
                    else R.string.shared_original_request_save_manual,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )

            Spacer(Modifier.height(16.dp))
            SysaTraPrimaryButton(
                onClick = onSubmit,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While submitting, a small spinner replaces the label and canSubmit keeps the
                // button disabled, so repeated taps do not call onSubmit again.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = SysaTraColors.surface,
                    )
                } else {
                    Text(stringResource(OriginalRequestCopy.submitRes()))
                }
            }
            Spacer(Modifier.height(8.dp))
            // Also locked during submission, so this button cannot close the sheet mid-request.
            SysaTraSecondaryOutlinedButton(
                onClick = onDismiss,
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.shared_original_request_maybe_later))
            }
        }
    }
}
