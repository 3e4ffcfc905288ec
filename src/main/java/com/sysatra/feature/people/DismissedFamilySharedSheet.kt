/*
 * Shows a modal bottom sheet that lists family-shared people, each with an unhide button, or shows
 * an empty-state title and body when the list is empty. The sheet keeps no list of its own, so a
 * row goes away only when the caller recomposes it with a list that no longer holds that person.
 * Close, Done and a swipe or outside tap all end in the same onDismiss. The title, close icon and
 * button labels are passed in as ready-made composable content, not built inline.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import com.sysatra.feature.shared.FamilySharedPersonEntry

/**
 * Family-shared people the user hid from the People grid; the row action shows one again through
 * [onUnhide] with its person id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DismissedFamilySharedSheet(
    people: List<FamilySharedPersonEntry>,
    onUnhide: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // The navigation icon and the Done action both call onDismiss, so either one closes
            // the sheet exactly as a swipe-away would.
            TopAppBar(
                title = ComposableSingletonsDismissedFamilySharedSheet.hideListText,
                navigationIcon = {
                    IconButton(onClick = onDismiss, content = ComposableSingletonsDismissedFamilySharedSheet.closeIcon)
                },
                actions = {
                    TextButton(onClick = onDismiss, content = ComposableSingletonsDismissedFamilySharedSheet.doneText)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
            // An empty list shows two lines of explanation in place of the lazy list.
            if (people.isEmpty()) {
                Text(
                    text = stringResource(R.string.people_family_hide_empty_title),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(R.string.people_family_hide_empty_body),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textSecondary,
                )
            } else {
                // The 520.dp cap keeps a long list scrolling inside the sheet instead of
                // stretching the sheet past that height.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                    // Keying rows by personId keeps each row tied to its person when an entry is
                    // removed. The ids must be unique, because LazyColumn rejects duplicate keys.
                    items(people, key = { it.personId }) { entry ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the name all the width the button leaves free,
                            // which keeps the button at the right edge.
                            Text(
                                text = entry.displayName,
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textPrimary,
                            )
                            // Each row's lambda captures its own entry, so onUnhide gets the id of
                            // the person on that row.
                            TextButton(
                                onClick = { onUnhide(entry.personId) },
                                content = ComposableSingletonsDismissedFamilySharedSheet.hideUnhideText,
                            )
                        }
                    }
                }
            }
        }
    }
}
