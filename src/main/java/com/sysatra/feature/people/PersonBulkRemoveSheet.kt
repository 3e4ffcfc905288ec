/*
 * A Compose bottom sheet that lets the user pick which of one person's photos to detach, holding
 * the picked media ids in a single remembered state set. The set starts as every candidate's id,
 * and both the thumbnail overlay and the checkbox swap in a new set instead of changing it in
 * place. The confirm button reads that same set for its enabled state, its label count and the
 * value passed to onConfirm, so the three always agree.
 */
package com.sysatra.feature.people

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Bottom sheet for bulk-uncluster misidentified faces in one person cluster.
 *
 * Shows a multi-select grid of [candidates]. The default selection is "all selected";
 * tapping a thumbnail toggles its selection. On confirm, [onConfirm] receives the
 * final selected set.
 *
 * @param canConfirm Policy signal from the caller. When `false`, the confirm button
 *   is disabled. Defaulted true.
 */
@Suppress("LongParameterList")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonBulkRemoveSheet(
    displayName: String,
    candidates: List<PersonPhotoItem>,
    onConfirm: (Set<Long>) -> Unit,
    onDismiss: () -> Unit,
    canConfirm: Boolean = true,
) {
    // The positional argument is skipPartiallyExpanded, so the sheet opens straight to full height
    // with no half-height stop.
    val sheetState = rememberModalBottomSheetState(true)
    // Keyed on candidates, so a list that differs from the previous one resets the selection to
    // all ids and drops earlier toggles. Example: ids 7, 9 and 12 give {7, 9, 12}, and tapping
    // photo 9 then gives {7, 12}.
    val selected = remember(candidates) { mutableStateOf(candidates.map { it.mediaId }.toSet()) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The zero window insets keep the bar from adding system-bar padding, because it sits
            // inside the sheet and not at the top of the screen.
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.people_bulk_remove_title, displayName),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
                },
                colors =
                    TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = SysaTraColors.background,
                        titleContentColor = SysaTraColors.textPrimary,
                    ),
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
            // The explanatory body text sits between the title bar and the grid.
            Text(
                text = stringResource(R.string.people_bulk_remove_body),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Three fixed columns with the height capped at 420dp, so a long candidate list
            // scrolls inside the grid and the confirm button stays below it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each cell is keyed by mediaId, so a cell stays tied to its photo if the
                // candidate list is reordered.
                items(candidates.size, key = { candidates[it].mediaId }) { index ->
                    val item = candidates[index]
                    Box {
                        // The thumbnail is drawn first so the clickable overlay and checkbox are
                        // layered on top of it.
                        PersonPhotoSquare(item = item)
                        // matchParentSize makes the overlay cover the whole thumbnail, so a tap
                        // anywhere on the photo flips that id in or out of the set.
                        Box(
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .clickable {
                                        // Membership is checked against the current set at tap
                                        // time. Removing an id makes a smaller set and adding one
                                        // makes a larger set, and the new value triggers
                                        // recomposition.
                                        selected.value =
                                            if (item.mediaId in selected.value) {
                                                selected.value - item.mediaId
                                            } else {
                                                selected.value + item.mediaId
                                            }
                                    },
                        ) {
                            // The checkbox is placed in the overlay's top-right corner. Its
                            // callback sets membership from the reported checked value instead of
                            // flipping it, which ends in the same set as tapping the photo.
                            Checkbox(
                                checked = item.mediaId in selected.value,
                                onCheckedChange = { checked ->
                                    selected.value =
                                        if (checked) {
                                            selected.value + item.mediaId
                                        } else {
                                            selected.value - item.mediaId
                                        }
                                },
                                modifier =
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp),
                            )
                        }
                    }
                }
            }
            // Enabled only when the caller allows it and at least one photo is selected, so this
            // button never passes an empty set to onConfirm.
            SysaTraPrimaryButton(
                onClick = { onConfirm(selected.value) },
                enabled = canConfirm && selected.value.isNotEmpty(),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 12.dp, bottom = 24.dp),
            ) {
                // The label gets the display name and the live selection count. With 2 of 3 photos
                // checked, the count argument is 2.
                Text(
                    text =
                        stringResource(
                            R.string.people_not_this_person,
                            displayName,
                            selected.value.size,
                        ),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
