/*
 * Shows a modal bottom sheet where the user edits a nickname, sees a preview of it, and submits
 * the trimmed value through onSave. The text field keeps its own state, seeded from initialName.
 * On each recomposition that text goes through UserDisplayNamePolicy.trimmed, and the result
 * drives the preview name, the save-button state and the length warning. The caller owns the save
 * lifecycle: it passes isSaving and error back in, and the sheet locks the field and button while
 * a save is running.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditNicknameSheet(
    initialName: String,
    isSaving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    isOnline: Boolean = true,
    title: String? = null,
    fieldLabel: String? = null,
    supportingText: String? = null,
    showPreview: Boolean = true,
    showLengthError: Boolean = true,
) {
    val resolvedTitle = title ?: stringResource(R.string.profile_edit_nickname_title)
    val resolvedFieldLabel = fieldLabel ?: stringResource(R.string.profile_edit_nickname_field)
    // The default hint is used only when no custom text at all was supplied.
    val resolvedSupporting = if (title != null || fieldLabel != null || supportingText != null) {
        // If a caller passes only a title, supportingText is still null here, so the field shows
        // no supporting text at all, not the default hint.
        supportingText
    } else {
        stringResource(R.string.profile_edit_nickname_hint)
    }
    val defaultName = stringResource(R.string.profile_header_default_name)
    // Keyed on initialName, so a new initialName from the caller throws away any unsaved edit and
    // restarts from the new value.
    var value by remember(initialName) { mutableStateOf(initialName) }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    val trimmed = UserDisplayNamePolicy.trimmed(value)
    // Example: the user clears the field while initialName is "Kai", so the preview still shows
    // "Kai"; if both are blank, the default profile name is shown.
    val displayName = when {
        trimmed.isNotBlank() -> trimmed
        initialName.isNotBlank() -> initialName
        else -> defaultName
    }
    // Example: initialName " Sam " and typed "Sam" trim to the same text, so the button stays
    // disabled. When showLengthError is false, any non-blank value passes and the policy's length
    // limits are not checked.
    val canSave = (
        if (showLengthError) UserDisplayNamePolicy.isValidLength(trimmed) else trimmed.isNotBlank()
        ) &&
        trimmed != initialName.trim() &&
        !isSaving &&
        isOnline

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = resolvedTitle,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                label = { Text(text = resolvedFieldLabel) },
                supportingText = resolvedSupporting?.let { { Text(text = it) } },
                singleLine = true,
            )
            if (showPreview) {
                Text(
                    text = stringResource(R.string.profile_edit_nickname_preview_title),
                    modifier = Modifier.padding(top = 16.dp),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = stringResource(R.string.profile_edit_nickname_preview, displayName),
                    modifier = Modifier.padding(top = 4.dp),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The isNotEmpty check avoids a warning on an empty field; an empty field still blocks
            // saving through canSave.
            if (showLengthError &&
                trimmed.isNotEmpty() &&
                !UserDisplayNamePolicy.isValidLength(trimmed)
            ) {
                Text(
                    text = stringResource(R.string.profile_edit_nickname_length_error),
                    modifier = Modifier.padding(top = 8.dp),
                    color = SysaTraColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This note only tells the user why saving is blocked; isOnline already disables the
            // button through canSave.
            if (!isOnline) {
                Text(
                    text = stringResource(R.string.profile_edit_nickname_offline_error),
                    modifier = Modifier.padding(top = 8.dp),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The caller's message is shown as given; the sheet never clears it, so the caller
            // must reset error.
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))
            SysaTraPrimaryButton(
                onClick = { onSave(trimmed) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
            ) {
                Text(
                    text = if (isSaving) {
                        stringResource(R.string.profile_edit_nickname_saving)
                    } else {
                        stringResource(R.string.profile_edit_nickname_save)
                    },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
