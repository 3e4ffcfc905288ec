/*
 * Shows a modal bottom sheet where the user types a name for a person cluster and submits it. The
 * text field state is local, seeded from the person's current display name, and the trimmed value
 * goes to onSave only when it is non-empty. The caller supplies any error text and handles
 * dismissal; saving does not hide the sheet here.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonInfoNamingSheet(
    person: PhotoPersonItem,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    errorMessage: String? = null,
) {
    // Keyed on clusterId, so switching to another person reseeds the field, while recompositions
    // for the same cluster keep the user's edits; a null displayName starts the field empty.
    var name by remember(person.clusterId) { mutableStateOf(person.displayName.orEmpty()) }
    // With skipPartiallyExpanded false, the sheet may rest half-open before it expands fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Recomputed on each recomposition, so typing "  Grandma " yields "Grandma", which both
    // enables the button and is the value passed to onSave.
    val trimmedName = name.trim()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the rename wording when the person already has a name.
            Text(
                text = stringResource(
                    if (person.isNamed) R.string.timeline_person_rename
                    else R.string.timeline_person_name_title,
                ),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.timeline_person_memorable_name)) },
                singleLine = true,
            )
            // Appears only when the caller passes an error; this sheet checks nothing beyond
            // emptiness.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(top = 8.dp),
                    color = SysaTraColors.error,
                )
            }
            // Disabled for blank input, so whitespace-only text like "   " never reaches onSave.
            SysaTraPrimaryButton(
                onClick = { onSave(trimmedName) },
                modifier = Modifier.padding(top = 20.dp),
                enabled = trimmedName.isNotEmpty(),
            ) {
                Text(stringResource(R.string.timeline_person_set_as_people))
            }
        }
    }
}
