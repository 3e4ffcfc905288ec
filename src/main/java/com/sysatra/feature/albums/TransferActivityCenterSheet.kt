/*
 * Shows a full-height bottom sheet that summarizes share-upload transfers and offers ways to retry
 * them. Its dependencies come once from the application's Hilt entry point. The sheet then follows
 * the ambient status snapshot and asks the failure ledger once whether a quota failure exists.
 * Counts, the paused reason, the quota notice and the all-synced line all follow from those two
 * values. Both retry buttons share one isRetrying flag, call
 * TransferRetryCoordinator.retryShareUploads from a coroutine and dismiss the sheet afterwards.
 * The file-level opt-in is needed because the Material3 bottom-sheet API used here is
 * experimental.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.TransferPauseReason
import com.sysatra.feature.common.TransferRetryCoordinator
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

/**
 * Resolves the entry point and bundles its three services into one holder, so callers get the
 * ambient status, failure ledger and network policy store together.
 */
@Composable
fun rememberTransferActivityCenterDependencies(): TransferActivityCenterDependencies {
    val context = LocalContext.current
    // remember has no keys, so the entry point is looked up only on the first composition and the
    // same holder is reused on every recomposition.
    return remember {
        // EntryPointAccessors.fromApplication needs the application context, not the activity or
        // other local context.
        val appContext = context.applicationContext
        val entryPoint = EntryPointAccessors.fromApplication(
            appContext,
            TransferActivityCenterEntryPoint::class.java
        )
        TransferActivityCenterDependencies(
            ambientStatus = entryPoint.transferAmbientStatus(),
            failureLedger = entryPoint.shareUploadFailureLedger(),
            networkPolicyStore = entryPoint.transferNetworkPolicyStore()
        )
    }
}

@Composable
fun TransferActivityCenterSheet(onDismiss: () -> Unit) {
    val dependencies = rememberTransferActivityCenterDependencies()
    // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Keeps the latest snapshot and recomposes when it changes, collecting only while the
    // lifecycle is at least started.
    val snapshot by dependencies.ambientStatus.snapshot.collectAsStateWithLifecycle()
    // The value starts as false and is set once by the suspend query, which reruns only if the
    // failureLedger instance changes, not when the snapshot changes.
    val hasQuotaFailure by produceState(false, dependencies.failureLedger) {
        value = dependencies.failureLedger.hasBillableOwnerCloudQuotaFailure()
    }
    val context = LocalContext.current
    // This flag is shared by both retry buttons, so while one retry runs, both are disabled.
    var isRetrying by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current snapshot and whether a retry handler is
    // registered, and used to enable the primary button.
    val canRetryShareUploads = TransferActivityCenterActions.canRetryAll(
        snapshot = snapshot,
        hasHandler = TransferRetryCoordinator.hasHandler
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(TransferActivityCenterCopy.titleRes()),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                TextButton(onClick = onDismiss) {
                }
            }

            SectionHeader(stringResource(TransferActivityCenterCopy.sectionShareRes()))
            CountRow(stringResource(TransferActivityCenterCopy.pendingRes()), snapshot.pending)
            CountRow(stringResource(TransferActivityCenterCopy.uploadingRes()), snapshot.uploading)
            // The failed count turns to the warning color as soon as it is above zero: failed = 2
            // shows in warning, while failed = 0 stays secondary.
            CountRow(
                stringResource(TransferActivityCenterCopy.failedRes()),
                snapshot.failed,
                color = if (snapshot.failed > 0) SysaTraColors.warning else SysaTraColors.textSecondary
            )
            // The paused row and its action appear only while the snapshot carries a pause reason.
            snapshot.pausedReason?.let { reason ->
                PausedRow(reason)
                // Only a Wi-Fi block offers the cellular action, and that action also needs a
                // registered retry handler.
                if (reason == TransferPauseReason.BlockedByWifi) {
                    TextButton(
                        enabled = !isRetrying && TransferRetryCoordinator.hasHandler,
                        onClick = {
                            scope.launch {
                                // Allow uploads over cellular, then retry the failed share uploads.
                                dependencies.networkPolicyStore.setCellularUploadOverride(true)
                                // The flag is raised only after the cellular override has been
                                // stored.
                                isRetrying = true
                                // runCatching drops any failure from the retry, so the flag is
                                // still cleared and the sheet still dismissed.
                                runCatching {
                                    TransferRetryCoordinator.retryShareUploads(dependencies.failureLedger)
                                }
                                isRetrying = false
                                // The sheet closes whether the retry succeeded or failed.
                                onDismiss()
                            }
                        }
                    ) {
                    }
                }
            }

            // Shown only if the one-time ledger query found a billable owner cloud quota failure.
            if (hasQuotaFailure) {
                HorizontalDivider(color = SysaTraColors.border)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(TransferActivityCenterCopy.quotaErrorTitleRes()),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(TransferActivityCenterCopy.quotaErrorBodyRes()),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary
                    )
                    // Opens cloud storage management from the composition's context, then closes
                    // the sheet.
                    TextButton(onClick = {
                        TransferCloudStorageManageAction.open(context)
                        onDismiss()
                    }) {
                    }
                }
            }

            // Shown only when nothing is active and no upload has failed. For example, if isActive
            // is false but failed is 1, this line is hidden and the warning-colored failed count
            // is shown instead.
            if (!snapshot.isActive && snapshot.failed == 0) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.CloudDone,
                        contentDescription = null,
                        tint = SysaTraColors.success
                    )
                    Text(
                        text = stringResource(TransferActivityCenterCopy.allSyncedRes()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.success
                    )
                }
            }

            HorizontalDivider(color = SysaTraColors.border)
            // Runs the same retry sequence as the Wi-Fi action, but does not change the network
            // policy.
            SysaTraPrimaryButton(
                onClick = {
                    scope.launch {
                        isRetrying = true
                        runCatching {
                            // Any exception is swallowed here, as in the Wi-Fi action, so the two
                            // steps after it always run.
                            TransferRetryCoordinator.retryShareUploads(dependencies.failureLedger)
                        }
                        isRetrying = false
                        onDismiss()
                    }
                },
                enabled = canRetryShareUploads && !isRetrying
            ) {
            }
            // The footer text is always shown under the retry button, whether or not the button is
            // enabled.
            Text(
                text = stringResource(TransferActivityCenterCopy.retryFooterRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary
            )
        }
    }
}

/**
 * Secondary-colored semibold title used above the share counts.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = SysaTraColors.textSecondary
    )
}

/**
 * Shows a label on the left and a count on the right, across the full width. The count uses a
 * monospace font so that digits line up across the stacked rows.
 */
@Composable
private fun CountRow(
    label: String,
    value: Int,
    color: Color = SysaTraColors.textSecondary
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = "$value",
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Shows a pause icon and a paused label on the left, and the reason's localized label on the
 * right.
 */
@Composable
private fun PausedRow(reason: TransferPauseReason) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.PauseCircle,
                contentDescription = null,
                tint = SysaTraColors.textSecondary
            )
            Text(
                text = stringResource(TransferActivityCenterCopy.pausedRes()),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = reason.localizedLabel(),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary
        )
    }
}
