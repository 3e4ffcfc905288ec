package com.sysatra.feature.people

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * One-time hint that a person can be dragged onto a named person to merge them.
 */
@Composable
fun PeopleDragMergeHintOverlay(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.people_drag_merge_title)) },
        text = { Text(stringResource(R.string.people_drag_merge_body)) },
        confirmButton = { TextButton(onClick = onDismiss, content = gotItText) },
    )
}
