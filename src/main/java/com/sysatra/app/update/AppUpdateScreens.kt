/*
 * Compose screens and dialogs for an in-app update flow: an optional-update dialog, a blocking
 * screen for forced updates, a cellular-data confirmation, a notice that a download goes on in the
 * background, and the result of a manual update check. The soft dialog and the force screen share
 * UpdateActionButton, AppUpdateHeading and AppUpdateCopy. Those three choose label, callback and
 * text from the AppUpdateDecision and the current AppUpdatePhase. Nothing here keeps state:
 * callers pass the phase and the callbacks, and each recomposition redraws from them.
 * isOnCellularNetwork and formatUpdateBytes feed the cellular prompt and the progress text.
 */
package com.sysatra.app.update

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.app.R
import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import java.util.Locale

/**
 * Optional-update dialog. Tapping outside it calls onLater. The text uses decision.force, so a
 * decision with force set shows the forced body even here.
 */
@Composable
fun AppUpdateSoftDialog(
    decision: AppUpdateDecision,
    phase: AppUpdatePhase,
    onLater: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onInstall: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            UpdateActionButton(
                decision = decision,
                phase = phase,
                onDownload = onDownload,
                onCancelDownload = onCancelDownload,
                onOpenInstallSettings = onOpenInstallSettings,
                onInstall = onInstall,
                onLater = onLater,
                fullWidth = false,
            )
        },
        dismissButton = if (
            decision.downloadable &&
            phase !is AppUpdatePhase.NeedsInstallPermission &&
            phase !is AppUpdatePhase.ReadyToInstall
        ) {
            {
                // Shown only when the update can be downloaded and no permission or install step
                // is pending. It reads Close while downloading and Later otherwise, and both call
                // onLater.
                TextButton(onClick = onLater) {
                    Text(
                        stringResource(
                            if (phase is AppUpdatePhase.Downloading) R.string.app_update_close else R.string.app_update_later,
                        ),
                    )
                }
            }
        } else {
            // With no dismiss slot, the confirm button carries the only action. When the update
            // cannot be downloaded, UpdateActionButton falls through to its Later branch.
            null
        },
        title = { AppUpdateHeading(decision.versionName) },
        text = { AppUpdateCopy(decision, decision.force, phase) },
        containerColor = SysaTraColors.surface,
    )
}

/**
 * Full-screen blocking variant for forced updates. Its body passes force = true no matter what
 * decision.force says.
 */
@Composable
fun AppUpdateForceScreen(
    decision: AppUpdateDecision,
    phase: AppUpdatePhase,
    onExit: () -> Unit,
    onContinueInApp: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onInstall: () -> Unit,
) {
    // BackHandler is enabled in every phase, so system back is always consumed. It leaves the
    // screen only while downloading, through onContinueInApp. In any other phase back does
    // nothing, so the screen cannot be skipped.
    BackHandler {
        if (phase is AppUpdatePhase.Downloading) onContinueInApp()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(24.dp),
    ) {
        // weight(1f) gives the scrollable copy all the leftover height, which keeps the buttons
        // below pinned to the bottom however long the release notes are.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            AppUpdateHeading(decision.versionName)
            AppUpdateCopy(decision, force = true, phase = phase)
        }

        // A decision that cannot be downloaded gets no action button here, only the exit button.
        // The no-op onLater is never reached from this screen, because its Later branch needs
        // downloadable to be false.
        if (decision.downloadable) {
            UpdateActionButton(
                decision = decision,
                phase = phase,
                onDownload = onDownload,
                onCancelDownload = onCancelDownload,
                onOpenInstallSettings = onOpenInstallSettings,
                onInstall = onInstall,
                onLater = {},
                fullWidth = true,
            )
            Spacer(Modifier.height(8.dp))
        }
        // The same button switches roles. While downloading it reads Close and calls
        // onContinueInApp, so the user can keep using the app. Otherwise it reads Exit and calls
        // onExit.
        TextButton(
            onClick = if (phase is AppUpdatePhase.Downloading) onContinueInApp else onExit,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(
                    if (phase is AppUpdatePhase.Downloading) {
                        R.string.app_update_close
                    } else {
                        R.string.app_update_exit
                    },
                ),
            )
        }
    }
}

/**
 * Does nothing when the context is not itself an Activity, because the safe cast yields null.
 */
fun finishHostActivity(context: Context) {
    (context as? Activity)?.finish()
}

/** True on a cellular network, where a download first asks ([AppUpdateCellularDialog]). */
fun isOnCellularNetwork(context: Context): Boolean {
    // A missing service, no active network or no capabilities are all reported as not cellular.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}

/**
 * The order of the when branches decides precedence. The Downloading, NeedsInstallPermission and
 * ReadyToInstall phases win even over a non-downloadable decision. Any other phase gives Later
 * when the update cannot be downloaded, and Download otherwise. Example: phase Failed with a
 * downloadable decision gives Retry, which calls onDownload again.
 */
@Composable
private fun UpdateActionButton(
    decision: AppUpdateDecision,
    phase: AppUpdatePhase,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    fullWidth: Boolean,
) {
    val label: String
    val onClick: () -> Unit
    when {
        phase is AppUpdatePhase.Downloading -> {
            label = stringResource(R.string.app_update_cancel)
            onClick = onCancelDownload
        }
        phase is AppUpdatePhase.NeedsInstallPermission -> {
            label = stringResource(R.string.app_update_open_settings)
            onClick = onOpenInstallSettings
        }
        phase is AppUpdatePhase.ReadyToInstall -> {
            label = stringResource(R.string.app_update_install)
            onClick = onInstall
        }
        !decision.downloadable -> {
            label = stringResource(R.string.app_update_later)
            onClick = onLater
        }
        else -> {
            label = stringResource(
                if (phase is AppUpdatePhase.Failed) R.string.app_update_retry else R.string.app_update_download,
            )
            onClick = onDownload
        }
    }

    // In the full-width (force screen) layout, the filled primary button is used for every phase
    // except Downloading. In that phase Cancel shows as a plain full-width text button.
    if (fullWidth && phase !is AppUpdatePhase.Downloading) {
        SysaTraPrimaryButton(
            onClick = onClick,
        ) {
            Text(label)
        }
    } else if (fullWidth) {
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(label)
        }
    } else if (!decision.downloadable && phase is AppUpdatePhase.Idle) {
        TextButton(onClick = onLater) { Text(stringResource(R.string.app_update_later)) }
    } else {
        TextButton(onClick = onClick) {
            Text(label)
        }
    }
}

/**
 * Stacks the update copy in a fixed order: body, release notes, the not-downloadable notice,
 * progress, the permission hint, the failure message, and the stay note.
 */
@Composable
private fun AppUpdateCopy(
    decision: AppUpdateDecision,
    force: Boolean,
    phase: AppUpdatePhase,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(
                if (force) R.string.app_update_force_body else R.string.app_update_body,
            ),
            color = SysaTraColors.textSecondary,
        )

        if (decision.releaseNotes.isNotEmpty()) {
            Text(
                text = decision.releaseNotes,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.primarySubtle, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                color = SysaTraColors.textPrimary,
                lineHeight = 22.sp,
            )
        }

        // Explains that no download is available. The support address is shown only when the
        // decision has a non-empty one.
        if (!decision.downloadable) {
            Text(
                text = stringResource(R.string.app_update_incomplete),
                color = SysaTraColors.textSecondary,
            )
            if (decision.supportEmail.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.app_update_support_email, decision.supportEmail),
                    color = SysaTraColors.textSecondary,
                )
            }
        }

        // The bar and percentage are determinate only for a positive total. Example: 3,000,000 of
        // 12,000,000 bytes gives 0.25 and 25%. Integer division truncates, so 2,999 of 10,000
        // shows 29%. coerceIn holds both values in range if bytes ever pass total.
        if (phase is AppUpdatePhase.Downloading) {
            val total = phase.total
            if (total != null && total > 0L) {
                val progress = (phase.bytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = SysaTraColors.primary,
                    trackColor = SysaTraColors.primarySubtle,
                )
                Text(
                    text = stringResource(
                        R.string.app_update_progress_percent,
                        ((phase.bytes * 100L) / total).toInt().coerceIn(0, 100),
                    ),
                    color = SysaTraColors.textSecondary,
                )
            } else {
                // Unknown or zero total: an indeterminate bar plus the raw byte count, for example
                // 1,572,864 bytes shown as "1.5 MB".
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = SysaTraColors.primary,
                    trackColor = SysaTraColors.primarySubtle,
                )
                Text(
                    text = stringResource(
                        R.string.app_update_progress_bytes,
                        formatUpdateBytes(phase.bytes),
                    ),
                    color = SysaTraColors.textSecondary,
                )
            }
        }

        // Shown in the phase where the action button opens the install-permission settings.
        if (phase is AppUpdatePhase.NeedsInstallPermission) {
            Text(
                text = stringResource(R.string.app_update_install_permission),
                color = SysaTraColors.textSecondary,
            )
        }

        (phase as? AppUpdatePhase.Failed)?.reason?.let { reason ->
            Text(
                text = stringResource(failureText(reason)),
                color = SysaTraColors.error,
            )
        }

        // The stay note appears only when the update can be downloaded, the same condition under
        // which the screens offer a way to keep using the app.
        if (decision.downloadable) {
            Text(
                text = stringResource(R.string.app_update_stay),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * The version chip is skipped for an empty versionName, so no empty pill is drawn.
 */
@Composable
private fun AppUpdateHeading(versionName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.app_update_brand),
            color = SysaTraColors.primaryInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = stringResource(R.string.app_update_title),
            color = SysaTraColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
        )
        if (versionName.isNotEmpty()) {
            Text(
                text = versionName,
                modifier = Modifier
                    .background(SysaTraColors.primarySubtle, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = SysaTraColors.primaryInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Written as a when expression without else, so a new AppUpdateFailure value stops compilation
 * until it gets a message here. Network failures map to the generic download-failed text.
 */
private fun failureText(reason: AppUpdateFailure): Int = when (reason) {
    AppUpdateFailure.HashMismatch -> R.string.app_update_hash_failed
    AppUpdateFailure.PackageMismatch -> R.string.app_update_package_mismatch
    AppUpdateFailure.Install -> R.string.app_update_install_failed
    AppUpdateFailure.Network -> R.string.app_update_download_failed
}

/**
 * Uses 1024-based units with one decimal place. Locale.US fixes the decimal point whatever the
 * device locale is. Examples: 512 gives "512 B", 1536 gives "1.5 KB", and 5,242,880 gives "5.0
 * MB". Negative input falls into the byte branch.
 */
fun formatUpdateBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/**
 * Asks before a download over mobile data. Tapping outside counts as cancel. A forced decision
 * adds an extra line to the body.
 */
@Composable
fun AppUpdateCellularDialog(
    decision: AppUpdateDecision,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onContinue) {
                Text(stringResource(R.string.app_update_cellular_continue))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.app_update_cancel))
            }
        },
        title = { Text(stringResource(R.string.app_update_cellular_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val body = buildString {
                    // A size of zero or less is treated as unknown, so the body shows the text
                    // without a size instead of "0 B".
                    if (decision.sizeBytes > 0L) {
                        append(
                            stringResource(
                                R.string.app_update_cellular_body,
                                formatUpdateBytes(decision.sizeBytes),
                            ),
                        )
                    } else {
                        append(stringResource(R.string.app_update_cellular_body_unknown))
                    }
                }
                Text(body, color = SysaTraColors.textSecondary)
                if (decision.force) {
                    Text(
                        stringResource(R.string.app_update_cellular_force),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
        },
        containerColor = SysaTraColors.surface,
    )
}

/**
 * Tells the user the download goes on in the background. Confirm calls onViewProgress, and both
 * the Later button and tapping outside call onDismiss.
 */
@Composable
fun AppUpdateDownloadContinuesDialog(
    onDismiss: () -> Unit,
    onViewProgress: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onViewProgress) {
                Text(stringResource(R.string.app_update_view_from_account))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.app_update_later))
            }
        },
        title = { Text(stringResource(R.string.app_update_download_continues_title)) },
        text = { Text(stringResource(R.string.app_update_download_continues_body)) },
        containerColor = SysaTraColors.surface,
    )
}

/**
 * Result of a manual update check, either up to date or check failed. It has no title and only one
 * OK button, which calls onDismiss like tapping outside does.
 */
@Composable
fun AppUpdateManualNoticeDialog(
    notice: AppUpdateManualNotice,
    onDismiss: () -> Unit,
) {
    val textRes = when (notice) {
        AppUpdateManualNotice.UpToDate -> R.string.app_update_up_to_date
        AppUpdateManualNotice.Failed -> R.string.app_update_check_failed
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.app_update_ok)) }
        },
        text = { Text(stringResource(textRes), color = SysaTraColors.textPrimary) },
        containerColor = SysaTraColors.surface,
    )
}
