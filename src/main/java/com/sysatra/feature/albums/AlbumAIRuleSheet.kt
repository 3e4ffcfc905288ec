/*
 * Renders a modal bottom sheet for the album AI rule: its on or off state, a card listing the
 * current rule summary lines, and buttons to edit or enable the rule, review pending suggestions,
 * find more, and turn the rule off. Data arrives only as parameters, and each user action is
 * reported through a callback. The only local state is whether the turn-off confirmation dialog is
 * visible. The find-more and confirmed turn-off actions call onDismiss before their own callback,
 * so the sheet is asked to close first.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * isEnabled picks both the state label and the main button label, while pendingCount and
 * isCustomized only affect whether the review button appears and what count it shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumAIRuleSheet(
    isEnabled: Boolean,
    ruleSummaryLines: List<AlbumRuleSummaryLine>,
    pendingCount: Int,
    isCustomized: Boolean,
    onDismiss: () -> Unit,
    onOpenEdit: () -> Unit,
    onReviewSuggestions: () -> Unit,
    onFindMore: () -> Unit,
    onTurnOff: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts false, so the confirmation dialog is hidden when the sheet first appears; remember
    // keeps the flag across recompositions.
    var showTurnOffDialog by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // verticalScroll lets the content scroll when it is taller than the sheet; the horizontal
        // padding is applied first and the bottom padding after it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(AlbumAIRuleCopy.sheetTitleRes()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The Done button calls the same onDismiss that the sheet's own dismiss request
                // uses, so both ways of closing behave alike.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(com.sysatra.app.R.string.common_done))
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "✨",
                    style = MaterialTheme.typography.titleMedium,
                )
                // When enabled the label uses the on string in the primary text color; when
                // disabled it uses the off string in the secondary color.
                Text(
                    text = stringResource(if (isEnabled) AlbumAIRuleCopy.stateOnRes() else AlbumAIRuleCopy.stateOffRes()),
                    color = if (isEnabled) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Text(
                text = stringResource(AlbumAIRuleCopy.currentSectionRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = SysaTraColors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An empty list shows a placeholder line, so the card is never left blank.
                    if (ruleSummaryLines.isEmpty()) {
                        Text(
                            text = stringResource(AlbumAIRuleCopy.emptySummaryRes()),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // Each summary line becomes one Text in list order, with its wording
                        // produced by albumRuleSummaryText.
                        ruleSummaryLines.forEach { line ->
                            Text(
                                text = albumRuleSummaryText(line),
                                color = SysaTraColors.textPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // The button always calls onOpenEdit; only its label changes, modify when the rule is
            // on and enable when it is off.
            SysaTraPrimaryButton(onClick = onOpenEdit) {
                Text(stringResource(if (isEnabled) AlbumAIRuleCopy.modifyRes() else AlbumAIRuleCopy.enableRes()))
            }

            // AlbumAiReviewHandoff decides from pendingCount and isCustomized whether this button
            // is shown; the count is also passed as the format argument of its label.
            if (AlbumAiReviewHandoff.showsReviewPendingButton(pendingCount, isCustomized)) {
                SysaTraSecondaryOutlinedButton(onClick = onReviewSuggestions) {
                    Text(stringResource(AlbumAIRuleCopy.reviewPendingRes(), pendingCount))
                }
            }

            // onDismiss runs before onFindMore, so the sheet is dismissed before the find action
            // starts.
            SysaTraSecondaryOutlinedButton(
                onClick = {
                    onDismiss()
                    onFindMore()
                },
            ) {
                Text(stringResource(com.sysatra.app.R.string.album_ai_find_btn_single))
            }

            Text(
                text = stringResource(AlbumAIRuleCopy.footnoteRes()),
                color = SysaTraColors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )

            // Turning off is only offered while the rule is enabled, and tapping it opens the
            // confirmation dialog instead of calling onTurnOff directly.
            if (isEnabled) {
                TextButton(
                    onClick = { showTurnOffDialog = true },
                ) {
                    Text(stringResource(com.sysatra.app.R.string.album_ai_turn_off))
                }
            }
        }
    }

    // Dismissing the dialog or pressing cancel only hides it; confirming hides it, dismisses the
    // sheet, and then calls onTurnOff, in that order.
    if (showTurnOffDialog) {
        AlertDialog(
            onDismissRequest = { showTurnOffDialog = false },
            title = { Text(stringResource(com.sysatra.app.R.string.album_ai_turn_off)) },
            text = { Text(stringResource(com.sysatra.app.R.string.album_ai_turn_off_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showTurnOffDialog = false
                        onDismiss()
                        onTurnOff()
                    },
                ) {
                    Text(stringResource(com.sysatra.app.R.string.album_ai_turn_off_confirm_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { showTurnOffDialog = false }) {
                    Text(stringResource(com.sysatra.app.R.string.common_cancel))
                }
            },
        )
    }
}
