package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.model.InviteCodePreviewDto

/**
 * First step of joining by code. The preview action is offered only for a 5-character code, and
 * both the field and the button lock while a request is in flight.
 */
@Composable
private fun JoinInviteInputBody(
    code: String,
    errorText: String?,
    loading: Boolean,
    onCodeChange: (String) -> Unit,
    onPreview: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content. The
    // safe-drawing insets are added inside it, which keeps the field clear of system bars and the
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.invite_join_scan_qr),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(156.dp),
            contentAlignment = Alignment.Center,
        ) {
            val placeholder = stringResource(R.string.invite_join_code_placeholder)
            // The field does not cap or filter input. The length rule is enforced only by the
            // button's enabled check, and the field is disabled while loading so the code cannot
            // change during a preview request.
            BasicTextField(
                value = code,
                onValueChange = { onCodeChange(it) },
                singleLine = true,
                enabled = !loading,
                textStyle = MaterialTheme.typography.headlineSmall.copy(
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    letterSpacing = 2.sp,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    // Placeholder is drawn under the field while no code is typed
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (code.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = SysaTraColors.textTertiary,
                                fontSize = 28.sp,
                                letterSpacing = 2.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Called after the placeholder so the typed text and cursor draw on top of
                        // it.
                        inner()
                    }
                },
            )
        }
        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
                textAlign = TextAlign.Center,
            )
        }
        // A code of 4 or 6 characters leaves the button disabled. Only exactly 5 characters can
        // trigger onPreview.
        SysaTraPrimaryButton(
            text = stringResource(R.string.invite_join_preview),
            onClick = onPreview,
            enabled = code.length == 5 && !loading,
            loading = loading,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Second step: shows the invite preview and collects the join message. A null preview still
 * renders, with an empty name, no owner line and a member count of 0.
 */
@Composable
private fun JoinInviteFamilyPreviewBody(
    preview: InviteCodePreviewDto?,
    message: String,
    applied: Boolean,
    errorText: String?,
    onMessageChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(InviteJoinCopy.previewTitleRes()),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
        )
        Text(
            text = preview?.name.orEmpty(),
            style = MaterialTheme.typography.headlineMedium,
            color = SysaTraColors.textPrimary,
        )
        // Skipped when the owner name is null or blank, so no dangling owner label is shown.
        preview?.ownerName?.takeIf { it.isNotBlank() }?.let { owner ->
            Text(
                text = stringResource(InviteJoinCopy.previewOwnerRes(), owner),
                color = SysaTraColors.textSecondary,
            )
        }
        Text(
            text = stringResource(
                InviteJoinCopy.previewMembersRes(),
                preview?.memberCount ?: 0,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        // A missing approval flag is treated as approval required
        if (preview?.requireApproval != false) {
            // The message prompt and field appear only when approval is required or unknown. When
            // requireApproval is false, no message is asked for.
            Text(
                text = stringResource(InviteJoinCopy.previewMessageRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            OutlinedTextField(
                value = message,
                onValueChange = onMessageChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.join_message_placeholder)) },
                minLines = 2,
            )
        }
        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
            )
        }
        SysaTraPrimaryButton(
            onClick = onSubmit,
            enabled = !applied,
        ) {
            // While applied is true the button is disabled and shows a spinner, so onSubmit cannot
            // fire a second time.
            if (applied) {
                CircularProgressIndicator()
            } else {
                Text(stringResource(InviteJoinCopy.previewSubmitRes()))
            }
        }
    }
}
