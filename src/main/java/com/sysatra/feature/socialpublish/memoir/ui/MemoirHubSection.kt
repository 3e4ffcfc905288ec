package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.ui.CaptionCreditsPaywallDialogs
import com.sysatra.feature.socialpublish.ui.SocialHubUiSpec

/**
 * The memoir part of the publishing hub: the memory timeline (or the action that builds it), the
 * memoir entry, the saved memoirs and the character sketch, with the sketch's confirm and failure
 * dialogs.
 */
@Composable
fun MemoirHubSection(
    onOpenTimeline: () -> Unit,
    onOpenSettings: () -> Unit,
    onCreateMemoir: () -> Unit,
    onOpenLibrary: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MemoirHubViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showSketchHistory by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.card,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (state.timeline == null) {
                TextButton(onClick = viewModel::generateTimeline) {
                    ComposableSingletonsMemoirHubSectionKt.timelineGenerateButtonContent()
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenTimeline),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    state.previewThumbs.take(4).forEach { item ->
                        MemoirThumb(item.thumb, item.media, 56.dp)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onCreateMemoir, modifier = Modifier.weight(1f)) {
                    ComposableSingletonsMemoirHubSectionKt.generationEntryButtonText()
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
                }
            }
            Text(
                text = stringResource(R.string.memoir_library_title) + " · " + state.libraryCount,
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.textPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenLibrary)
                    .padding(vertical = 8.dp),
            )
            TextButton(
                onClick = if (state.sketch == null) viewModel::generateSketch else viewModel::presentRegenerateConfirm,
                enabled = !state.isSketchGenerating,
            ) {
                ComposableSingletonsMemoirHubSectionKt.sketchGenerateButtonText()
            }
            if (state.sketchVersionCount > 0) {
                Text(
                    text = stringResource(R.string.memoir_sketch_history_title) + " · " + state.sketchVersionCount,
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showSketchHistory = true }
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
    if (showSketchHistory) {
        CharacterSketchHistoryDialog(onDismiss = { showSketchHistory = false })
    }
    // A paid sketch without enough credits: the paywall, then the membership sheet.
    CaptionCreditsPaywallDialogs(
        showPaywallAlert = state.showCreditsPaywall,
        onDismissPaywallAlert = viewModel::dismissPaywall,
        showMembershipSheet = state.showMembershipSheet,
        onDismissMembershipSheet = viewModel::dismissMembership,
        onPaywallCtaClick = viewModel::openMembership,
    )
    if (state.showRegenerateConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::dismissRegenerateConfirm,
            title = ComposableSingletonsMemoirHubSectionKt.creditSpendConfirmTitle,
            confirmButton = {
                TextButton(
                    onClick = viewModel::confirmRegenerate,
                    content = ComposableSingletonsMemoirHubSectionKt.confirmButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissRegenerateConfirm,
                    content = ComposableSingletonsMemoirHubSectionKt.cancelButtonText,
                )
            },
        )
    }
    if (state.sketchFailed) {
        AlertDialog(
            onDismissRequest = viewModel::dismissSketchError,
            title = ComposableSingletonsMemoirHubSectionKt.sketchFailedTitle,
            text = state.sketchFailureReason?.let { reason -> { Text(reason) } },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.dismissSketchError()
                        viewModel.generateSketch()
                    },
                    content = ComposableSingletonsMemoirHubSectionKt.sketchRetryButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissSketchError,
                    content = ComposableSingletonsMemoirHubSectionKt.okButtonText,
                )
            },
        )
    }
}
