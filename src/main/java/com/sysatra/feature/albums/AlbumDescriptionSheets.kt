/*
 * Two modal bottom sheets for an album's description: an editor and a read-only viewer. The editor
 * keeps its draft, a busy flag and an error message in remembered state seeded once from
 * initialText. Its save button launches manualSave on the composition's scope and hands it those
 * holders together with the callbacks. While the busy flag is true, every button, the text field
 * and the outside-tap dismiss are disabled. The viewer holds no state: it shows the text with a
 * close button, plus an edit button when canEdit is true.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDescriptionGenerationSnapshotDto
import kotlinx.coroutines.launch

/**
 * Edits the album description by hand: cancel, title and save on top, the text (at most
 * [AlbumDescriptionCopy.MAX_RUNES] characters) and, when there is a description, delete. A failed
 * save keeps the sheet open with the error.
 */
@Composable
fun AlbumDescriptionEditSheet(
    initialText: String,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onSave: suspend (String, AlbumDescriptionGenerationSnapshotDto?) -> Unit,
    onDelete: () -> Unit,
) {
    // Captured during composition because LocalContext can only be read there, while manualSave
    // runs later inside a coroutine.
    val context = LocalContext.current
    // The scope is bound to this composable, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // remember has no key, so initialText is read only on first composition; a later initialText
    // does not replace what the user typed.
    val text = remember { mutableStateOf(initialText) }
    val isWorking = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A swipe or outside tap is ignored while a save is in flight, so the sheet cannot close under
    // a running save.
    ModalBottomSheet(
        onDismissRequest = { if (!isWorking.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onDismiss,
                    enabled = !isWorking.value,
                    content = ComposableSingletonsAlbumDescriptionEditSheet.cancelButtonText,
                )
                Text(
                    text = stringResource(AlbumDescriptionCopy.sheetTitleRes()),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // The state holders themselves go to manualSave, not their values, so it can read
                // the latest text and update the busy flag and the error message.
                TextButton(
                    onClick = {
                        scope.launch { manualSave(isWorking, errorMessage, onSave, text, onDismiss, context) }
                    },
                    enabled = !isWorking.value,
                    content = ComposableSingletonsAlbumDescriptionEditSheet.saveButtonText,
                )
            }
            // Input longer than MAX_RUNES, for example a long paste, is cut to its first MAX_RUNES
            // characters rather than rejected.
            OutlinedTextField(
                value = text.value,
                onValueChange = { value -> text.value = value.take(AlbumDescriptionCopy.MAX_RUNES) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                placeholder = ComposableSingletonsAlbumDescriptionEditSheet.placeholderText,
                enabled = !isWorking.value,
            )
            // The limit is passed as the format argument, so the hint always shows the same number
            // the field enforces.
            Text(
                text = stringResource(AlbumDescriptionCopy.charLimitHintRes(), AlbumDescriptionCopy.MAX_RUNES),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textTertiary,
            )
            // The error row exists only while errorMessage is non-null.
            errorMessage.value?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.error)
            }
            // Delete calls onDelete directly. It does not go through the scope or set the busy
            // flag, but it is disabled while a save runs.
            if (canDelete) {
                TextButton(
                    onClick = onDelete,
                    enabled = !isWorking.value,
                    content = ComposableSingletonsAlbumDescriptionEditSheet.deleteButtonText,
                )
            }
        }
    }
}

/** Reads the album description; editors get an edit action next to close. */
@Composable
fun AlbumDescriptionReadSheet(
    text: String,
    canEdit: Boolean,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
) {
    // There is no busy state here, so a dismiss request always closes the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(AlbumDescriptionCopy.sectionTitleRes()),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // The edit button appears only for editors and sits before close in the row.
                if (canEdit) {
                    TextButton(onClick = onEdit, content = ComposableSingletonsAlbumDescriptionReadSheet.editButtonText)
                }
                TextButton(onClick = onDismiss, content = ComposableSingletonsAlbumDescriptionReadSheet.closeButtonText)
            }
            // The body scrolls on its own, so a long description stays readable inside the sheet.
            Text(
                text = text,
                modifier = Modifier.verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyLarge,
                color = SysaTraColors.textPrimary,
            )
        }
    }
}
