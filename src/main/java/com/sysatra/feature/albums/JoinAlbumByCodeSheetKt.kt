package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.common.InviteLinkParser
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets

// This file holds one slice of the join-album-by-code sheet: the handlers for editing the code,
// choosing a suggested code, opening the scanner, typing, submitting and closing the scanner,
// the scanner content itself, and a title style lookup. The members below are declared in other parts.
// Used here, declared in other parts:
//   private fun MutableState<String>.inputText(): String
//   private fun MutableState<String>.pendingCode(): String
//   private fun MutableState<Boolean>.setScannerVisible(visible: Boolean)
//   private fun readClipboard(context: Context): Pair<String?, Long>
//   private fun MutableState<String>.setInput(s: String)
//   private fun MutableState<String>.setDraft(s: String)
//   private fun MutableState<String?>.setError(s: String?)
//   private fun MutableState<String?>.setClipboardInvite(s: String?)
fun onInputChanged(
    onAccepted: () -> Unit,
    draft: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    clipboardInvite: MutableState<String?>,
    value: String
) {
        draft.setInput(InviteInputFormat.normalized(value))
        error.setError(null)
        onAccepted()
        // The clipboard is read after the new input is stored, so clearing the field offers the
        // clipboard invite again.
        val clipText = readClipboard(context).first
        // Offer the clipboard invite only while the input field is empty.
        clipboardInvite.setClipboardInvite(
            if (draft.inputText().isEmpty()) InviteLinkParser.inviteInput(clipText ?: "") else null
        )
}

fun onCandidateSelected(
    onAccepted: () -> Unit,
    draft: MutableState<String>,
    clipboardInvite: MutableState<String?>,
    error: MutableState<String?>,
    candidate: String
) {
        draft.setInput(InviteInputFormat.normalized(candidate))
        // A chosen candidate fills the field, so the clipboard offer is withdrawn.
        clipboardInvite.setClipboardInvite(null)
        error.setError(null)
        onAccepted()
}

fun openScanner(scannerVisible: MutableState<Boolean>) {
                scannerVisible.setScannerVisible(true)
}

fun onDraftChanged(draft: MutableState<String>, value: String) {
                draft.setDraft(value)
}

fun onSubmitClicked(onSubmit: (String) -> Unit, draft: MutableState<String>) {
                onSubmit(draft.pendingCode())
}

fun closeScanner(scannerVisible: MutableState<Boolean>) {
                    scannerVisible.setScannerVisible(false)
}

@Composable
fun JoinAlbumScannerContent(
    onAccepted: () -> Unit,
    onSubmit: (String) -> Unit,
    scannerVisible: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<String>,
    context: Context
) {
        EnableFullScreenDialogWindowInsets()
        // The handler is rebuilt only when the context or either callback changes, so the sheet
        // keeps the same handler across recompositions.
        val onResult: (String) -> Unit = remember(context, onAccepted, onSubmit) {
            { raw: String ->
                scannerVisible.setScannerVisible(false)
                // The scanner is hidden before the result is parsed, so it closes for both valid
                // and unreadable scans.
                val value = InviteLinkParser.inviteInput(raw)
                if (value == null) {
                    // An unreadable scan keeps the current draft and only shows the invalid-code
                    // message.
                    error.setError(context.getString(InviteJoinCopy.invalidCodeRes()))
                } else {
                    draft.setInput(InviteInputFormat.normalized(value))
                    error.setError(null)
                    onAccepted()
                    // Submit right away once the scanned code is long enough.
                    if (InviteInputFormat.normalized(draft.inputText()).length >= 6) {
                        // A normalized code shorter than six characters stays in the field, so the
                        // user can finish it and submit by hand.
                        onSubmit(InviteInputFormat.normalized(draft.inputText()))
                    }
                }
            }
        }
        // Built once and kept for as long as this composable stays in the composition.
        val onDismiss = remember {
            { scannerVisible.setScannerVisible(false) }
        }
        InviteCodeScannerSheet(
            onResult = onResult,
            onDismiss = onDismiss,
        )
}

@Composable
private fun MaterialThemeTypographyTitle(): TextStyle = MaterialTheme.typography.titleLarge
