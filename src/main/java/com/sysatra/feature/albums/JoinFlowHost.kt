/*
 * Runs the join-by-code screen over state the caller owns: the typed code, the clipboard candidate
 * and the last auto-applied code arrive as parameters, and every change goes back out through a
 * callback. Local mutable holders mirror those values for the step bodies. Effects copy caller
 * values in, and snapshot flows push local edits out. The flow state on the invite picks the body,
 * either an error view or the sheet content for the current step, and the bottom bar has a confirm
 * button only on the album settings step. Both auto-applied and submitted codes are normalized
 * before they reach onResolve.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.common.DetectedInviteKind
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets

/**
 * Full-screen body of the join-by-code sheet. Shows the step of [invite] (code input, family
 * preview, album settings, pending request) or its error, resolves the opening code once when
 * [autoApply] is on, and offers the scanner where the device has a camera. The typed code, the
 * clipboard candidate and the last auto-applied code are owned by the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinFlowHost(
    invite: JoinInviteUi,
    joinPurpose: JoinInvitePurpose,
    dismissible: Boolean,
    onDismiss: () -> Unit,
    manualCode: String,
    clipboardCode: String?,
    lastAutoApplied: String,
    effectiveCode: String?,
    resolvedCodeHint: String?,
    codeFieldFocus: FocusRequester,
    context: Context,
    inviteKind: DetectedInviteKind,
    autoApply: Boolean,
    openScannerAvailable: Boolean,
    showScannerPermissionDialog: Boolean,
    onRetry: () -> Unit,
    onResolve: (String) -> Unit,
    onCancelPending: () -> Unit,
    onClearError: () -> Unit,
    onConfigChange: (JoinAlbumConfigUi) -> Unit,
    onManualCodeChange: (String) -> Unit,
    onClipboardCodeChange: (String?) -> Unit,
    onLastAutoAppliedChange: (String) -> Unit,
    onResolvedCodeHintChange: (String?) -> Unit,
    onApplyFamily: (String) -> Unit,
    onShowScannerPermissionDialog: () -> Unit,
) {
    // The opening (or scanned) code is resolved once; lastAutoApplied keeps it from repeating.
    LaunchedEffect(effectiveCode, autoApply) {
        // The comparison with lastAutoApplied uses the normalized form, and the code stored below
        // is that same normalized value, so both sides match. A null effectiveCode becomes empty
        // text and resolves nothing.
        val code = InviteInputFormat.normalized(effectiveCode.orEmpty())
        if (autoApply && code.isNotEmpty() && code != lastAutoApplied) {
            // The code is recorded before resolving, so a relaunch of this effect with the same
            // code does not resolve it a second time. The manual field is also filled, so the
            // input shows the code being resolved.
            onLastAutoAppliedChange(code)
            onManualCodeChange(code)
            onResolve(code)
        }
    }
    // Local holders for the step bodies; every change is handed back to the caller's state.
    val codeState = remember { mutableStateOf(manualCode) }
    // A null clipboard code is held as empty text, and the outbound flow below turns empty back
    // into null.
    val candidateState = remember { mutableStateOf(clipboardCode.orEmpty()) }
    // These two holders start empty and are passed to the sheet content as its error and preview
    // holders.
    val errorState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    // A caller value is copied in only when it differs. An edit made here and returned through
    // onManualCodeChange therefore does not rewrite the holder.
    LaunchedEffect(manualCode) { if (codeState.value != manualCode) codeState.value = manualCode }
    // Unlike the code holder, the candidate is overwritten on every clipboardCode change without
    // any comparison.
    LaunchedEffect(clipboardCode) { candidateState.value = clipboardCode.orEmpty() }
    // rememberUpdatedState lets the long-running collector below read the latest manualCode
    // without restarting whenever it changes.
    val currentManualCode = rememberUpdatedState(manualCode)
    LaunchedEffect(codeState) {
        // Only values that differ from the caller's current code are pushed out, so an update that
        // came from the caller is not echoed back. Example: the caller sets ABC, the holder
        // becomes ABC, the flow emits ABC, which equals the current value, so nothing is sent.
        snapshotFlow { codeState.value }.collect { if (it != currentManualCode.value) onManualCodeChange(it) }
    }
    LaunchedEffect(candidateState) {
        // Every candidate value is sent out, including the first one emitted when collection
        // starts, and empty text is reported as null.
        snapshotFlow { candidateState.value }.collect { onClipboardCodeChange(it.ifEmpty { null }) }
    }
    // Submitting clears the resolved-code hint and the error before resolving, so feedback from
    // the last attempt does not sit beside the new result. Input that is empty after normalization
    // does nothing.
    val submit = {
        val code = InviteInputFormat.normalized(codeState.value)
        if (code.isNotEmpty()) {
            onResolvedCodeHintChange(null)
            onClearError()
            onResolve(code)
        }
    }
    EnableFullScreenDialogWindowInsets()
    // The body follows invite.flowState. An Error shows the error view, whose rescan action opens
    // the scanner permission dialog only when a scanner is available and that dialog is not
    // already showing; otherwise rescan just clears the error. Every other state goes to the sheet
    // content, which is offered the scanner only when one is available.
    Scaffold(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(InviteJoinCopy.titleRes(joinPurpose))) },
                navigationIcon = {
                    if (dismissible) {
                        // When dismissible is false, the top bar shows no cancel button.
                        TextButton(onClick = onDismiss) { Text(stringResource(InviteJoinCopy.cancelRes())) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        bottomBar = {
            // Joining an event album needs its collect settings confirmed first.
            if (invite.flowState == JoinAlbumFlowState.AlbumConfig) {
                // The confirm button calls onRetry. The settings themselves reach the caller
                // through onConfigChange as they are edited.
                SysaTraPrimaryButton(
                    text = stringResource(EventAlbumCopy.joinConfigConfirmRes()),
                    onClick = onRetry,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                )
            }
        },
        containerColor = SysaTraColors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        when (val flow = invite.flowState) {
            is JoinAlbumFlowState.Error -> InviteJoinErrorContent(
                error = flow.error,
                onDone = onClearError,
                onRescan = if (openScannerAvailable && !showScannerPermissionDialog) onShowScannerPermissionDialog else onClearError,
                modifier = Modifier.padding(padding),
            )
            else -> JoinAlbumSheetContent(
                ui = invite,
                kind = inviteKind,
                isLoading = false,
                isSubmitting = false,
                albumTitle = invite.albumConfig?.albumTitle.orEmpty(),
                purpose = joinPurpose,
                requester = codeFieldFocus,
                onSubmit = submit,
                context = context,
                onPreviewAction = onApplyFamily,
                isEnabled = true,
                onAlbumConfigChange = onConfigChange,
                onPendingAction = onCancelPending,
                codeState = codeState,
                candidateState = candidateState,
                errorState = errorState,
                resetState = candidateState,
                previewState = messageState,
                innerPadding = padding,
                onOpenScanner = if (openScannerAvailable) onShowScannerPermissionDialog else null,
            )
        }
    }
}

/** A failed resolve or join: the reason, a way back to the input, and scanning again. */
@Composable
private fun InviteJoinErrorContent(
    error: AlbumsError,
    onDone: () -> Unit,
    onRescan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    androidx.compose.foundation.layout.Box(modifier) {
        // The title is the fixed invalid-code text, and only the description changes with the
        // error.
        JoinErrorView(
            title = stringResource(InviteJoinCopy.invalidCodeRes()),
            description = albumsErrorText(error),
            onDone = onDone,
            onRescan = onRescan,
        )
    }
}
