/*
 * Renders the timeline's duplicate-cleanup entry point and its review sheet in Jetpack Compose.
 * The card shows the group and deletable counts from a DuplicateCleanPlan and calls onStart when
 * its pill is tapped. The sheet lists the plan's deletable members in a three-column grid, all of
 * them preselected, and holds the user's selection as a set of string ids remembered per plan.
 * Toggling a cell updates that set, which drives the header counts and the confirm button;
 * confirming passes the selected ids, parsed to Long, to onConfirmDelete. The caller owns isBusy
 * and errorMessage: while busy, closing and confirming are blocked and an overlay covers the grid,
 * and a non-null error shows a dialog with retry and close.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Compact summary card. The title resource receives groupCount and then deletableCount as format
 * arguments, so its placeholders must follow that order. The card itself takes no clicks; only the
 * rounded pill calls onStart.
 */
@Composable
fun TimelineDuplicateCleanCard(
    plan: DuplicateCleanPlan,
    modifier: Modifier = Modifier,
    onStart: () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TimelineDuplicateCleanLayout.CARD_CORNER_DP.dp),
        color = SysaTraColors.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                tint = SysaTraColors.primary,
            )
            Text(
                text = stringResource(
                    DuplicateCleanCopy.cardTitleRes(),
                    plan.groupCount,
                    plan.deletableCount,
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.Medium,
            )
            // Giving the Surface an onClick makes the pill the click target.
            // RoundedCornerShape(50) means a 50 percent corner radius, which gives fully rounded
            // ends.
            Surface(
                onClick = onStart,
                shape = RoundedCornerShape(50),
                color = SysaTraColors.primary,
            ) {
                // The Button role on the label makes accessibility services announce the pill as a
                // button. The minimum height keeps the tap target from shrinking to the text
                // height, and vertical padding is zero because that height floor already supplies
                // it.
                Text(
                    text = stringResource(DuplicateCleanCopy.cardActionRes()),
                    modifier = Modifier
                        .semantics { role = Role.Button }
                        .heightIn(min = TimelineDuplicateCleanLayout.START_BUTTON_HEIGHT_DP.dp)
                        .padding(horizontal = 18.dp, vertical = 0.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.surface,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Full-height bottom sheet for reviewing and confirming deletions. Only the selection is local
 * state; the busy flag, error text and retry come from the caller, so this composable reports
 * intents only through its callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineDuplicateCleanSheet(
    plan: DuplicateCleanPlan,
    photosById: Map<Long, TimelinePhoto>,
    isBusy: Boolean,
    errorMessage: String?,
    onConfirmDelete: (List<Long>) -> Unit,
    onDismissError: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to its expanded state instead of stopping at
    // a half-height step first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on plan, so a plan that is not equal to the previous one resets the selection to all
    // of its deletable members. Recompositions with an equal plan keep the user's toggles. Ids are
    // held as the members' string localIds.
    val selectedIds = remember(plan) {
        mutableStateOf(plan.deletableMembers.map { it.localId }.toSet())
    }
    val selectedCount = selectedIds.value.size
    // For example, with 3 groups and 7 deletable photos, deselecting 2 gives selectedCount 5 and
    // keepCount 7 - 5 + 3 = 5.
    val deletableCount = plan.deletableCount
    // Photos kept: one per group plus every deselected duplicate.
    val keepCount = deletableCount - selectedCount + plan.groupCount

    // Dismiss requests are ignored while isBusy. dragHandle is null because the header row
    // supplies its own close button.
    ModalBottomSheet(
        onDismissRequest = { if (!isBusy) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        dragHandle = null,
    ) {
        // fillMaxHeight(0.94f) caps the content at 94 percent of the available height. The grid
        // takes whatever space is left after the header, the notes and the button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy, to match the guarded onDismissRequest above.
                TextButton(onClick = onDismiss, enabled = !isBusy) {
                    Text(stringResource(R.string.duplicate_clean_close), color = SysaTraColors.textSecondary)
                }
                Text(
                    text = stringResource(DuplicateCleanCopy.sheetTitleRes()),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // The empty 64 dp box roughly balances the close button's width so the weighted
                // title sits near the center.
                Box(modifier = Modifier.size(64.dp))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both counts are recomputed from selectedIds on every recomposition, so they
                // follow each toggle.
                Text(
                    text = stringResource(
                        DuplicateCleanCopy.sheetHeaderRes(),
                        selectedCount,
                        keepCount,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(DuplicateCleanCopy.recentlyDeletedNoteRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }

            // weight(1f) lets the grid fill the space between the header and the confirm button.
            // The Box lets the busy overlay stack on top of the grid.
            Box(
                modifier = Modifier.weight(1f),
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(TimelineDuplicateCleanLayout.GRID_SPACING_DP.dp),
                    horizontalArrangement = Arrangement.spacedBy(TimelineDuplicateCleanLayout.GRID_SPACING_DP.dp),
                ) {
                    // Items are keyed by localId so each cell keeps its identity as the list or
                    // the selection changes. A localId that does not parse as Long yields a null
                    // memberId and no photo, and the cell then gets an empty uri.
                    items(plan.deletableMembers, key = { it.localId }) { member ->
                        val memberId = member.localId.toLongOrNull()
                        val photo = memberId?.let { photosById[it] }
                        // selected and toggle are captured for this composition pass. toggle swaps
                        // in a new set instead of mutating the old one, and that new value is what
                        // makes the MutableState trigger a recomposition.
                        val selected = member.localId in selectedIds.value
                        val toggle = {
                            selectedIds.value = if (selected) {
                                selectedIds.value - member.localId
                            } else {
                                selectedIds.value + member.localId
                            }
                        }
                        DuplicateCleanThumbnailCell(
                            uri = photo?.uri.orEmpty(),
                            memberId = memberId,
                            selected = selected,
                            onClick = toggle,
                        )
                    }
                }

                // The semi-transparent overlay covers only the grid. The header and the button
                // stay visible but are disabled through isBusy.
                if (isBusy) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(SysaTraColors.background.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = SysaTraColors.surface,
                        ) {
                            Text(
                                text = stringResource(DuplicateCleanCopy.deletingRes()),
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                                color = SysaTraColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // Confirming needs at least one selected photo and no deletion in progress.
            val confirmEnabled = selectedCount > 0 && !isBusy
            // Selected ids are parsed to Long only when confirming. Any id that fails to parse is
            // dropped, so the list passed on can be shorter than selectedCount.
            SysaTraPrimaryButton(
                onClick = {
                    onConfirmDelete(selectedIds.value.mapNotNull(String::toLongOrNull))
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                enabled = confirmEnabled,
                48,
            ) {
                // The confirm label takes selectedCount as its only format argument.
                Text(
                    text = stringResource(DuplicateCleanCopy.confirmRes(), selectedCount),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    // The dialog is drawn outside the sheet and only while errorMessage is non-null. Clearing it
    // is up to the caller, through onDismissError or onRetry.
    if (errorMessage != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            title = { Text(stringResource(R.string.duplicate_clean_error_title)) },
            text = { Text(errorMessage) },
            confirmButton = {
                TextButton(onClick = onRetry) {
                    Text(stringResource(R.string.duplicate_clean_retry))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissError) {
                    Text(stringResource(R.string.duplicate_clean_close))
                }
            },
        )
    }
}

/**
 * One square grid cell: the thumbnail fills it, and a check or empty-circle icon in the top-end
 * corner shows whether the cell is selected.
 */
@Composable
private fun DuplicateCleanThumbnailCell(
    uri: String,
    memberId: Long?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the ripple follows the rounded corners. The selected
    // semantics lets accessibility services report the cell's state.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(TimelineDuplicateCleanLayout.CELL_RADIUS_DP.dp))
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
    ) {
        PhotoGridThumbnail(
            uri = uri,
            contentDescription = stringResource(DuplicateCleanCopy.cellA11yRes()),
            modifier = Modifier.fillMaxSize(),
        )
        // A selected cell shows a primary-tinted check; an unselected one shows a white outline
        // circle drawn over the photo.
        val icon =
            if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Circle
        val tint = if (selected) {
            SysaTraColors.primary
        } else {
            Color.White
        }
        // contentDescription is null because the Box's semantics already expose the selection
        // state.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp),
            tint = tint,
        )
    }
}
