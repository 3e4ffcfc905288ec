/*
 * Shows a modal bottom sheet for binding a phone number, with everything on it driven by the view
 * model's collected uiState. The phase field picks one of two layouts. The input layout holds the
 * phone and code fields and the send button. The conflict layout shows a summary of the other
 * account and offers a merge or keeping the accounts separate. Field edits and button presses go
 * straight to model methods. The sheet watches uiState.completed to report success through
 * onBound. Both layouts turn notices into text through bindPhoneNoticeText.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Entry point; by default the model is the Hilt view model scoped to the current navigation entry,
 * so the sheet shares state with anything else using that entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BindPhoneCredentialSheet(
    onDismiss: () -> Unit,
    onBound: () -> Unit,
    model: BindPhoneCredentialViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates made while stopped are picked up on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Skipping the partially expanded state makes the sheet open at full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keying on completed reruns the effect only when the flag changes, so onBound runs once when
    // it flips to true, not on every recomposition.
    LaunchedEffect(uiState.completed) {
        if (uiState.completed) onBound()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        when (uiState.phase) {
            BindPhonePhase.Input -> BindPhoneInputContent(
                state = uiState,
                onPhoneChange = model::updatePhoneDigits,
                onCodeChange = model::updateCode,
                onSendCode = model::sendCode,
                onCancel = onDismiss,
            )
            // The string passed to confirmMerge names the user's choice; the trailing lambda is
            // what the model calls afterwards, ending in onBound for a merge and onDismiss for
            // keeping the accounts separate.
            BindPhonePhase.Conflict -> BindPhoneConflictContent(
                state = uiState,
                onMerge = { model.confirmMerge("merge_into_current") { onBound() } },
                onKeepSeparate = { model.confirmMerge("keep_separate") { onDismiss() } },
            )
        }
    }
}

@Composable
private fun BindPhoneInputContent(
    state: BindPhoneUiState,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = stringResource(R.string.bind_phone_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.bind_phone_hint),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "+86",
                modifier = Modifier.padding(top = 16.dp, end = 8.dp),
                color = SysaTraColors.textSecondary,
            )
            // The number can be edited before the first send or once the countdown reaches 0. For
            // example, codeSent true with countdown 30 disables the field, and countdown 0 enables
            // it again for a resend.
            OutlinedTextField(
                value = state.phoneDigits,
                onValueChange = onPhoneChange,
                label = { Text(stringResource(R.string.bind_phone_input_label)) },
                singleLine = true,
                enabled = !state.codeSent || state.countdown == 0,
                modifier = Modifier.weight(1f),
            )
        }
        // The code field stays hidden until the model reports a sent code; its edits go to
        // updateCode, and no button here submits it.
        if (state.codeSent) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = state.code,
                onValueChange = onCodeChange,
                label = { Text(stringResource(R.string.bind_phone_code_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Notices appear in both phases in the error colour, just above the action buttons.
        state.notice?.let { notice ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = bindPhoneNoticeText(notice),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Sending needs exactly 11 characters in phoneDigits, no send or verify in flight, and
        // a countdown that has reached 0. Only the length is checked
        // here.
        val canSend = state.phoneDigits.length == 11 && !state.isSending && !state.isVerifying &&
            state.countdown == 0
        // Order matters: the in-flight check comes first, then the countdown, then codeSent. For
        // example, codeSent true with countdown 45 gives the countdown resend text with 45, and
        // the same state with countdown 0 gives the plain resend text.
        val sendLabel = when {
            state.isSending || state.isVerifying -> null
            state.countdown > 0 ->
                stringResource(R.string.bind_phone_resend_countdown, state.countdown)
            state.codeSent -> stringResource(R.string.bind_phone_resend_code)
            else -> stringResource(R.string.bind_phone_send_code)
        }
        // The send button shows a spinner instead of a label while a send or verify is in flight,
        // and is disabled then because canSend is false.
        SysaTraPrimaryButton(
            onClick = onSendCode,
            enabled = canSend && sendLabel != null,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.isSending || state.isVerifying) {
                CircularProgressIndicator()
            } else if (sendLabel != null) {
                Text(sendLabel)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Cancel is never disabled, even while a request runs, and only invokes the dismiss
        // callback.
        SysaTraPrimaryButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.bind_phone_cancel))
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun BindPhoneConflictContent(
    state: BindPhoneUiState,
    onMerge: () -> Unit,
    onKeepSeparate: () -> Unit,
) {
    // A null summary leaves out the account card, so only the title, body, notice and the two
    // choices remain.
    val summary = state.conflictSummary
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = stringResource(R.string.bind_phone_conflict_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.bind_phone_conflict_body),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        summary?.let {
            Spacer(Modifier.height(16.dp))
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        SysaTraColors.surface,
                        MaterialTheme.shapes.medium,
                    )
                    .padding(16.dp),
            ) {
                // When the other account has no display name, a generic other-account string
                // stands in for it.
                Text(
                    text = it.displayName ?: stringResource(R.string.bind_phone_other_account),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The masked phone line is shown only when the summary provides one.
                it.phoneMasked?.let { masked ->
                    Text(
                        text = masked,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                // An extra line tells the user when the other account has a family attached.
                if (it.hasFamily) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.bind_phone_conflict_has_family),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textTertiary,
                    )
                }
            }
        }
        state.notice?.let { notice ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = bindPhoneNoticeText(notice),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Both choice buttons are disabled while isMerging, so neither can send a second choice
        // until the model clears the flag.
        SysaTraPrimaryButton(
            onClick = onMerge,
            enabled = !state.isMerging,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.isMerging) {
                CircularProgressIndicator()
            } else {
                Text(stringResource(R.string.bind_phone_merge))
            }
        }
        Spacer(Modifier.height(8.dp))
        SysaTraPrimaryButton(
            onClick = onKeepSeparate,
            enabled = !state.isMerging,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.bind_phone_keep_separate))
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Composable because stringResource needs a composition. As a when expression without else, it
 * fails to compile if BindPhoneNotice gains a case with no branch here.
 */
@Composable
private fun bindPhoneNoticeText(notice: BindPhoneNotice): String = when (notice) {
    BindPhoneNotice.RateLimited -> stringResource(R.string.bind_phone_rate_limited)
    BindPhoneNotice.BindFailed -> stringResource(R.string.bind_phone_bind_failed)
    BindPhoneNotice.SendFailed -> stringResource(R.string.bind_phone_send_failed)
    BindPhoneNotice.VerifyFailed -> stringResource(R.string.bind_phone_verify_failed)
    BindPhoneNotice.MergeFailed -> stringResource(R.string.bind_phone_merge_failed)
}
