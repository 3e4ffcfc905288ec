package com.sysatra.feature.albums

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sysatra.core.common.InviteClipboardAutoFiller
import com.sysatra.core.common.InviteJoinDetect
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties

@Composable
fun JoinAlbumByCodeSheet(
    invite: JoinInviteUi,
    dismissible: Boolean,
    initialCode: String?,
    onDismiss: () -> Unit,
    onResolve: (String) -> Unit,
    onApplyFamily: (String) -> Unit,
    onCancelPending: () -> Unit,
    onClearError: () -> Unit,
    onConfigChange: (JoinAlbumConfigUi) -> Unit = {},
    onRetry: () -> Unit = {},
    autoApply: Boolean = false,
    joinPurpose: JoinInvitePurpose? = JoinInvitePurpose.Unified,
) {
    var manualCode by remember { mutableStateOf("") }
    var lastAutoApplied by remember { mutableStateOf("") }
    var showScannerPermissionDialog by remember { mutableStateOf(false) }
    var resolvedCodeHint by remember { mutableStateOf<String?>(null) }
    var clipboardCode by remember { mutableStateOf<String?>(null) }
    val clipboardFiller = remember { InviteClipboardAutoFiller() }
    val codeFieldFocus = remember { FocusRequester() }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val openScannerAvailable = InviteCodeScannerAvailability.isAvailable(context.packageManager)
    // A code taken from a scan takes precedence over the one the sheet was opened with.
    val effectiveCode = resolvedCodeHint ?: initialCode
    // Recomputed from the typed code on every recomposition.
    val inviteKind = InviteJoinDetect.kind(manualCode)

    fun applyClipboardIfNeeded() {
        clipboardFiller.applyClipboardIfNeeded(
            context = context,
            manualCode = manualCode,
            onClipboardCode = { clipboardCode = it },
            onAutoFill = { code -> manualCode = code },
        )
    }

    // Runs once when the sheet first composes. The clipboard is read before focusing, so the field
    // gets focus only if no code was filled in. runCatching keeps a focus request made before the
    // field is attached from throwing.
    LaunchedEffect(Unit) {
        applyClipboardIfNeeded()
        if (manualCode.isEmpty()) {
            runCatching { codeFieldFocus.requestFocus() }
        }
    }

    // Keyed on the lifecycle owner, so a new owner gets a new observer. On each resume the
    // clipboard is checked again, but only while the sheet is dismissible and the flow is Idle, so
    // a join in progress keeps its code.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                dismissible &&
                invite.flowState is JoinAlbumFlowState.Idle
            ) {
                applyClipboardIfNeeded()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from running after the sheet leaves
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Back press and outside taps do nothing while the sheet is not dismissible. JoinFlowHost
    // still receives the unguarded onDismiss.
    val guardedDismiss = { if (dismissible) onDismiss() }

    Dialog(
        onDismissRequest = guardedDismiss,
        properties = socialFullScreenDialogProperties(),
    ) {
        JoinFlowHost(
            invite = invite,
            joinPurpose = joinPurpose ?: JoinInvitePurpose.Unified,
            dismissible = dismissible,
            onDismiss = onDismiss,
            manualCode = manualCode,
            clipboardCode = clipboardCode,
            lastAutoApplied = lastAutoApplied,
            effectiveCode = effectiveCode,
            resolvedCodeHint = resolvedCodeHint,
            codeFieldFocus = codeFieldFocus,
            context = context,
            inviteKind = inviteKind,
            autoApply = autoApply,
            openScannerAvailable = openScannerAvailable,
            showScannerPermissionDialog = showScannerPermissionDialog,
            onRetry = onRetry,
            onResolve = onResolve,
            onCancelPending = onCancelPending,
            onClearError = onClearError,
            onConfigChange = onConfigChange,
            onManualCodeChange = { manualCode = it },
            onClipboardCodeChange = { clipboardCode = it },
            onLastAutoAppliedChange = { lastAutoApplied = it },
            onResolvedCodeHintChange = { resolvedCodeHint = it },
            onApplyFamily = onApplyFamily,
            onShowScannerPermissionDialog = { showScannerPermissionDialog = true },
        )
    }

    if (showScannerPermissionDialog) {
        Dialog(
            onDismissRequest = { showScannerPermissionDialog = false },
            properties = socialFullScreenDialogProperties(),
        ) {
            InviteCodeScannerContent(
                context = context,
                onClose = { showScannerPermissionDialog = false },
                onCodeScanned = { scanned ->
                    showScannerPermissionDialog = false
                    onClearError()
                    resolvedCodeHint = scanned
                    manualCode = scanned
                    onResolve(scanned)
                },
            )
        }
    }
}
