/*
 * Shows a modal bottom sheet listing the given named groups as tappable rows, each with an avatar,
 * the group's display name and a pluralised photo count. The sheet neither filters nor sorts
 * namedGroups, so rows appear in list order. A tap passes the whole group to onSelect. The sheet
 * stays on screen only while the caller keeps composing it, and a swipe or outside tap reaches the
 * caller through onDismiss.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Bottom sheet listing the named people to merge into; a tap on a row calls [onSelect] with it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MergePickerSheet(
    namedGroups: List<NamedGroup>,
    onDismiss: () -> Unit,
    onSelect: (NamedGroup) -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                text = stringResource(R.string.people_merge_into),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // Capping the height at 480dp makes a long list scroll inside the sheet rather than
            // growing the sheet past that height.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Rows are keyed by group id, so ids must be unique within namedGroups; LazyColumn
                // throws on a duplicate key.
                items(namedGroups, key = { it.id }) { group ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(group) }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The avatar gets the group's representative photo URI and face box, and
                        // it is drawn at 44dp.
                        FaceCropAvatar(
                            imageUri = group.representativeUri,
                            boundingBox = group.representativeFaceBox,
                            size = 44.dp,
                            name = group.displayName,
                        )
                        // weight(1f) gives the text column whatever width is left after the 44dp
                        // avatar and the 12dp spacing.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = group.displayName,
                                style = MaterialTheme.typography.bodyLarge,
                                color = SysaTraColors.textPrimary,
                            )
                            // totalPhotoCount is passed twice, once to pick the plural form and
                            // once as the format argument. For example, 1 selects the English
                            // "one" form and 5 selects the "other" form, with the number filled
                            // in.
                            Text(
                                text = pluralStringResource(
                                    R.plurals.people_photo_count_short,
                                    group.totalPhotoCount,
                                    group.totalPhotoCount,
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}
