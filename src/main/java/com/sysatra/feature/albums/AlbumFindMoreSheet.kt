/*
 * Shows a modal bottom sheet where the user picks more photos for an album from candidates that a
 * view model loads, then hands the picked ids back to the caller. The sheet passes its arguments
 * to the view model once for each album and rule. It copies the caller's submitting flag into the
 * view model's saving state, and reads uiState back to choose between a spinner, an empty state
 * and a selectable grid. Taps on tiles go to the view model. The join button reads both id lists
 * from the view model and passes them to onJoinSelected, which does the actual submit. While
 * either side reports a save, every way of closing the sheet is blocked.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import com.sysatra.core.design.components.SysaTraSelectionCheckmark
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.SmartAlbumRule

/**
 * Entry point for the sheet: the caller owns the submit and reports its progress through
 * isSubmitting and submitErrorMessage, while the view model owns loading, selection and the saving
 * flag.
 */
@Composable
fun AlbumFindMoreSheet(
    albumId: String,
    albumTitle: String,
    rule: SmartAlbumRule,
    ruleSummaryLines: List<AlbumRuleSummaryLine>,
    existingFingerprintIds: Set<String>,
    bannerLocalIds: Set<String>,
    canContribute: Boolean,
    initialReviewCompleted: Boolean,
    isSubmitting: Boolean,
    submitErrorMessage: String?,
    onDismiss: () -> Unit,
    onJoinSelected: (assetFingerprintIds: List<String>, localIds: List<String>) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AlbumFindMoreViewModel = hiltViewModel(),
) {
    // Collection pauses when the lifecycle drops below started, so state can lag while the sheet
    // is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberUpdatedState lets the confirmValueChange lambda, which the sheet state captures
    // once, read the current busy value rather than the value from the first composition.
    val busyState = rememberUpdatedState(isSubmitting || state.isSaving)
    // Opens fully expanded with no half-height stop, and refuses to hide while a save is in progress.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !busyState.value },
    )

    // Only albumId and rule restart the load. The other arguments are read when it launches, so a
    // later change to only those, such as a new existingFingerprintIds, does not call load again.
    LaunchedEffect(albumId, rule) {
        viewModel.load(
            albumId = albumId,
            albumTitle = albumTitle,
            rule = rule,
            ruleSummaryLines = ruleSummaryLines,
            existingFingerprintIds = existingFingerprintIds,
            bannerLocalIds = bannerLocalIds,
            canContribute = canContribute,
            initialReviewCompleted = initialReviewCompleted,
        )
    }

    // Only a change to true calls beginSaving. The change back to false is handled by the next
    // effect.
    LaunchedEffect(isSubmitting) {
        if (isSubmitting) {
            viewModel.beginSaving()
        }
    }
    // Runs whenever isSubmitting is false, including the first composition. For example, true to
    // false with error "X" calls finishSaving("X"), and a first launch with no error calls
    // finishSaving(null).
    LaunchedEffect(submitErrorMessage, isSubmitting) {
        if (!isSubmitting) {
            viewModel.finishSaving(submitErrorMessage)
        }
    }

    // Clears the saving state without an error when the sheet leaves composition, so a save that
    // was cut off does not leave the view model busy.
    DisposableEffect(Unit) {
        onDispose { viewModel.finishSaving(errorMessage = null) }
    }
    // Leaving the sheet resets the view model, so the next opening scans the library again.
    DisposableEffect(viewModel) { AlbumFindMoreResetOnDispose(viewModel) }

    // Same value as busyState, read directly for this composition's buttons, tiles and dismiss
    // handler.
    val isBusy = isSubmitting || state.isSaving
    // An explicit submit error takes precedence over the view model's own error.
    val errorMessage = submitErrorMessage ?: state.error?.let { albumsErrorText(it) }

    ModalBottomSheet(
        // The sheet cannot be dismissed while a save is in progress.
        onDismissRequest = { if (!isBusy) onDismiss() },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            FindMoreHeader(
                onDismiss = onDismiss,
                isBusy = isBusy,
            )
            // Loading is checked first, so an empty candidate list shows the empty state only
            // after loading ends. Neither of these two branches shows errorMessage.
            when {
                state.isLoading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(280.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                    }
                }
                state.candidates.isEmpty() -> {
                    FindMoreEmptyState(
                        ruleSummaryLines = state.ruleSummaryLines,
                    )
                }
                else -> {
                    FindMoreContent(
                        title = state.albumTitle.ifBlank { albumTitle },
                        candidates = state.candidates,
                        selectedIds = state.selectedIds,
                        canContribute = canContribute,
                        isBusy = isBusy,
                        errorMessage = errorMessage,
                        onToggle = viewModel::toggle,
                        onJoin = {
                            onJoinSelected(
                                viewModel.selectedFingerprintIds(),
                                viewModel.selectedLocalIds(),
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * The close button is disabled while busy. The title is centred in the full-width box, so its
 * position does not depend on the button's width.
 */
@Composable
private fun FindMoreHeader(
    onDismiss: () -> Unit,
    isBusy: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        TextButton(
            onClick = onDismiss,
            enabled = !isBusy,
            modifier = Modifier.align(Alignment.CenterStart),
        ) {
            Text(stringResource(AlbumFindMoreCopy.closeRes()))
        }
        Text(
            text = stringResource(AlbumFindMoreCopy.navTitleRes()),
            style = MaterialTheme.typography.titleMedium,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/**
 * The conditions heading and the rule lines appear only when the policy allows it. The closing
 * text gets 12dp of top padding whenever lines exist, even if the policy hid them.
 */
@Composable
private fun FindMoreEmptyState(
    ruleSummaryLines: List<AlbumRuleSummaryLine>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Decorative glyph above the empty title.
        Text(
            text = "\u2728",
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(AlbumFindMoreCopy.emptyTitleRes()),
            style = MaterialTheme.typography.titleMedium,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        if (AlbumFindMorePolicy.showsEmptyConditions(ruleSummaryLines)) {
            Text(
                text = stringResource(AlbumFindMoreCopy.emptyConditionsRes()),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            ruleSummaryLines.forEach { line ->
                Text(
                    text = albumRuleSummaryText(line),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Text(
            text = stringResource(AlbumFindMoreCopy.emptyBodyRes()),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = if (ruleSummaryLines.isEmpty()) 0.dp else 12.dp),
        )
    }
}

/**
 * Hint, selection count, photo grid, optional error and the join control, stacked with 12dp
 * spacing. The count feeds both the label and the join button's enabled state.
 */
@Composable
private fun FindMoreContent(
    title: String,
    candidates: List<AlbumFindMoreCandidate>,
    selectedIds: Set<String>,
    canContribute: Boolean,
    isBusy: Boolean,
    errorMessage: String?,
    onToggle: (String) -> Unit,
    onJoin: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(AlbumFindMoreCopy.hintRes(), title),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary,
        )
        // Only selections that are still among the shown candidates count.
        val selectedCount = candidates.count { candidate -> selectedIds.contains(candidate.localId) }
        Text(
            text = stringResource(AlbumFindMoreCopy.selectedRes(), selectedCount),
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.Medium,
        )
        // The fixed 360dp height lets the grid scroll on its own inside the sheet's column, which
        // has no scroll of its own here.
        LazyVerticalGrid(
            columns = GridCells.Fixed(AlbumFindMoreCopy.GRID_COLUMNS),
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by localId so each tile keeps its identity when the list changes.
            // localIds must be unique within candidates, because lazy grid keys may not repeat.
            items(
                count = candidates.size,
                key = { index -> candidates[index].localId },
            ) { index ->
                val candidate = candidates[index]
                val selected = selectedIds.contains(candidate.localId)
                // Square tile. A tap toggles this localId through the view model, and taps are
                // ignored while busy.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .fillMaxWidth()
                        .clickable(
                            enabled = !isBusy,
                            onClick = { onToggle(candidate.localId) },
                        ),
                ) {
                    // Fills and crops to the square. It has no content description, so screen
                    // readers get no label for the photo.
                    AsyncImage(
                        model = candidate.uri,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Only selected tiles draw the checkmark. Unselected tiles show the bare
                    // image.
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp),
                        ) {
                            SysaTraSelectionCheckmark(selected = true)
                        }
                    }
                }
            }
        }
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.error,
            )
        }
        // Viewers without contribute rights get an explanation and a disabled outlined button with
        // an empty click action instead of the primary one.
        if (!canContribute) {
            Text(
                text = stringResource(AlbumFindMoreCopy.viewerNoPermissionRes()),
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            SysaTraSecondaryOutlinedButton(
                onClick = {},
                enabled = false,
                modifier = Modifier.padding(vertical = 8.dp),
            ) {
                Text(text = stringResource(AlbumFindMoreCopy.joinButtonRes()))
            }
        } else {
            // canContribute is passed as true because this branch runs only for contributors. The
            // remaining gates are the visible selected count and the busy flag.
            SysaTraPrimaryButton(
                onClick = onJoin,
                enabled = AlbumFindMorePolicy.canJoinSelected(
                    canContribute = true,
                    selectedCount = selectedCount,
                    isSaving = isBusy,
                ),
                modifier = Modifier.padding(vertical = 8.dp),
            ) {
                // While busy, a small spinner replaces the label, coloured with the background
                // colour to contrast with the primary button.
                if (isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.dp,
                        color = SysaTraColors.background,
                    )
                } else {
                    Text(text = stringResource(AlbumFindMoreCopy.joinButtonRes()))
                }
            }
        }
    }
}
