package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import java.text.DateFormat
import java.util.Date

/** The saved character sketch versions, newest first, from the memoir hub. */
@Composable
fun CharacterSketchHistoryDialog(
    onDismiss: () -> Unit,
    viewModel: CharacterSketchHistoryViewModel = hiltViewModel(),
) {
    val versions by viewModel.versions.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.memoir_sketch_history_title)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                items(versions, key = { it.id }) { version ->
                    Text(
                        text = DateFormat.getDateTimeInstance().format(Date(version.createdAtMillis)),
                        color = SysaTraColors.textSecondary,
                    )
                    Text(text = version.sketchText, color = SysaTraColors.textPrimary)
                    HorizontalDivider(modifier = Modifier.heightIn(min = 1.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.memoir_picker_back)) }
        },
    )
}
