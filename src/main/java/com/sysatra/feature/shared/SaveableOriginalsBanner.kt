/*
 * Shows a card with the number of originals that can be saved and a save button. While a save
 * runs, the card switches to a progress bar and counter, and each result the view model emits is
 * shown as a toast. The view model's uiState drives the card, its toastMessage flow drives the
 * toasts, and its consentCoordinator's showSheet flag drives the consent sheet. The sheet's
 * choices and its dismissal go straight back to that coordinator. The card and the sheet are
 * independent, so the sheet can appear while the card is hidden.
 */
package com.sysatra.feature.shared

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * Banner offering to save every downloaded original to Photos, with its progress and outcome
 * toasts. It also hosts the one-time save consent sheet that [OriginalSaveConsentCoordinator]
 * asks for, so a save started from the inbox can be confirmed while this banner is on screen.
 */
@Composable
fun SaveableOriginalsBanner(
    modifier: Modifier = Modifier,
    viewModel: SaveableOriginalsBannerViewModel = hiltViewModel(),
) {
    // Both state flows are collected only while the lifecycle is at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val showConsent by viewModel.consentCoordinator.showSheet.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Runs on every resume of the current lifecycle owner, not just on first composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onAppResumed() }
    // Keyed on the view model, so collection starts once and restarts only for a different
    // instance. Each toast is turned into text here with the current context.
    LaunchedEffect(viewModel) {
        viewModel.toastMessage.collect { toast ->
            val text = when (toast) {
                is OriginalSaveBannerToast.Plain -> toast.text
                is OriginalSaveBannerToast.Partial ->
                    context.getString(R.string.shared_original_save_partial, toast.savedCount, toast.failedCount)
                is OriginalSaveBannerToast.RateLimited ->
                    if (toast.savedCount > 0) {
                        // A rate-limited result that saved some files reports that count; with
                        // zero saved, the plain rate-limit text is used.
                        context.getString(OriginalRequestCopy.saveRateLimitedPartialRes(), toast.savedCount)
                    } else {
                        context.getString(OriginalRequestCopy.saveRateLimitedRes())
                    }
            }
            // Every emitted toast is shown, short length, in the order received.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    // The card stays visible during a save even if the count drops to zero, because either
    // condition keeps it shown.
    if (state.count > 0 || state.isSaving) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = SysaTraColors.primarySubtle,
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.shared_original_global_save_notice, state.count),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        color = SysaTraColors.textPrimary,
                    )
                    // Closing is offered only when idle, so a running save can't be hidden from
                    // here.
                    if (!state.isSaving) {
                        IconButton(onClick = viewModel::dismissBanner) {
                            Icon(Icons.Filled.Close, contentDescription = null, tint = SysaTraColors.textTertiary)
                        }
                    }
                }
                if (state.isSaving) {
                    // Guards the division: a total of 0 becomes 1, so with nothing completed the
                    // bar reads 0 rather than NaN. With 3 of 8 completed it reads 0.375.
                    val total = state.progressTotal.coerceAtLeast(1)
                    LinearProgressIndicator(
                        progress = { state.progressCompleted.toFloat() / total },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = SysaTraColors.primary,
                    )
                    // The label shows the raw total, not the guarded one used for the bar.
                    Text(
                        text = stringResource(
                            R.string.shared_original_inbox_save_progress,
                            state.progressCompleted,
                            state.progressTotal,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                } else {
                    // When idle, saving starts through the view model, which may first ask for
                    // consent through the coordinator.
                    SysaTraPrimaryButton(onClick = viewModel::onSaveClicked, modifier = Modifier.padding(top = 4.dp)) {
                        Text(stringResource(OriginalRequestCopy.saveToPhotosRes()))
                    }
                }
            }
        }
    }

    // The sheet shows whenever the coordinator asks, whether or not the card is visible.
    if (showConsent) {
        OriginalSaveConsentSheet(
            onSave = viewModel.consentCoordinator::save,
            onCancel = viewModel.consentCoordinator::cancel,
        )
    }
}

/** Asks once whether received originals go to Photos automatically from now on or only this time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OriginalSaveConsentSheet(onSave: (autoSave: Boolean) -> Unit, onCancel: () -> Unit) {
    // A swipe down or outside tap calls onCancel. skipPartiallyExpanded opens the sheet fully at
    // once.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.shared_original_save_consent_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.shared_original_save_consent_body),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
            )
            // Passing true chooses automatic saving from now on.
            SysaTraPrimaryButton(onClick = { onSave(true) }) {
                Text(stringResource(R.string.shared_original_save_consent_auto_save))
            }
            // Passing false saves this time only.
            SysaTraSecondaryOutlinedButton(onClick = { onSave(false) }) {
                Text(stringResource(R.string.shared_original_save_consent_once))
            }
        }
    }
}
