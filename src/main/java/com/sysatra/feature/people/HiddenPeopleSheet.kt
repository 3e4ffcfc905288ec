/*
 * Shows a modal bottom sheet of people hidden from the People grid, or an empty-state message when
 * there are none. For each person, the sheet hands HiddenPersonRow a restore lambda that is
 * already bound to that person's clusterId, along with the shared restore label. The row itself
 * never sees an id: it only draws the face, the name and an optional detail line, and calls the
 * lambda it was given. The title, close icon, Done and Restore labels are composable content
 * defined outside these functions.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Lists the people hidden from the People grid; Restore brings one back through [onRestore].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiddenPeopleSheet(
    hiddenPeople: List<PersonClusterItem>,
    onRestore: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // Close and Done both call onDismiss, the same callback a swipe or outside tap
            // triggers.
            TopAppBar(
                title = hiddenPeopleTitle,
                navigationIcon = { IconButton(onClick = onDismiss, content = hiddenPeopleCloseIcon) },
                actions = { TextButton(onClick = onDismiss, content = hiddenPeopleDoneText) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
            // With no hidden people, two explanatory texts replace the list.
            if (hiddenPeople.isEmpty()) {
                Text(
                    text = stringResource(R.string.people_hidden_empty_title),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(R.string.people_hidden_empty_body),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textSecondary,
                )
            } else {
                // The list is capped at 520.dp, so a long list scrolls inside the sheet.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                    // clusterId is both the row key and the value passed to onRestore. It must be
                    // unique in hiddenPeople, because LazyColumn rejects duplicate keys.
                    items(hiddenPeople, key = { it.clusterId }) { person ->
                        HiddenPersonRow(person, onRestore = { onRestore(person.clusterId) }, restoreLabel = hiddenPeopleRestoreText)
                    }
                }
            }
        }
    }
}

/** One hidden person: face, name (with [detail] below it when given) and the restore button. */
@Composable
fun HiddenPersonRow(
    person: PersonClusterItem,
    onRestore: () -> Unit,
    restoreLabel: @Composable RowScope.() -> Unit,
    detail: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar gets effectiveDisplayName as it is, which may be null. Only the text below
        // swaps in the unnamed label.
        FaceCropAvatar(
            imageUri = person.representativeUri,
            boundingBox = person.representativeFaceBox,
            size = 48.dp,
            name = person.effectiveDisplayName,
        )
        Column(modifier = Modifier.weight(1f)) {
            // A null effectiveDisplayName shows the localized unnamed label, so the row never
            // shows a blank name.
            Text(
                text = person.effectiveDisplayName ?: stringResource(R.string.people_unnamed),
                color = SysaTraColors.textPrimary,
            )
            // When detail is null, no second line is added and the name alone sets the column's
            // height.
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary) }
        }
        // restoreLabel is RowScope content because TextButton lays out its content in a row.
        TextButton(onClick = onRestore, content = restoreLabel)
    }
}
