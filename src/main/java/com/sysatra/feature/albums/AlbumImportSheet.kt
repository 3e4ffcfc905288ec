/*
 * Shows a full-height modal bottom sheet that takes a user through importing photos into an album
 * in four phases: scanning for candidates, choosing which to import, waiting while the parent
 * submits them, and a finished summary. AlbumImportSheet drives AlbumImportViewModel through
 * effects: a scan when the album or rule changes, beginSubmitting and markDone as the parent's
 * flags change, and reset when the sheet leaves composition. It then works out the phase to render
 * from both the parent's flags and the view model's phase. Selected fingerprint ids leave through
 * onConfirm, and the parent reports back through isSubmitting and importedCount. Each private
 * composable renders one phase, and ImportCandidateCell draws one grid tile.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.PhotoGridSelectionBadge

/**
 * The parent owns the submission, and this sheet only reflects it: isSubmitting says an import is
 * running and importedCount carries the result. existingFingerprintIds is handed to the scan, and
 * albumTitle appears only on the finished screen. The view model comes from hiltViewModel, so it
 * is scoped to the surrounding ViewModelStoreOwner rather than to this composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumImportSheet(
    albumId: String,
    albumTitle: String,
    rule: SmartAlbumRule,
    existingFingerprintIds: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
    isSubmitting: Boolean,
    importedCount: Int?,
    modifier: Modifier = Modifier,
    viewModel: AlbumImportViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Only albumId and rule are keys, so a change to existingFingerprintIds alone does not restart
    // the scan; the set in use at launch is the one passed.
    LaunchedEffect(albumId, rule) {
        viewModel.scanImportCandidates(albumId, rule, existingFingerprintIds)
    }

    // This runs on every change of isSubmitting but only acts on the change to true. The change
    // back to false is handled by the importedCount effect below and by the phase mapping.
    LaunchedEffect(isSubmitting) {
        if (isSubmitting) {
            viewModel.beginSubmitting()
        }
    }

    // A null or negative count never finishes the import, and neither does a count that arrives
    // while isSubmitting is still true. The effect is keyed on both values, so it runs again when
    // isSubmitting later turns false.
    LaunchedEffect(importedCount, isSubmitting) {
        if (importedCount != null && importedCount >= 0 && !isSubmitting) {
            viewModel.markDone(importedCount)
        }
    }

    // Keyed on Unit, so onDispose runs only when the sheet leaves composition. Because the view
    // model can outlive this composable, reset runs here so a later showing does not start from
    // this run's state.
    DisposableEffect(Unit) {
        onDispose { viewModel.reset() }
    }

    // The parent's isSubmitting overrides the view model's phase. Done is shown only once the
    // parent has supplied a count and the view model has also reached Done. If the parent has
    // stopped submitting without a count, the sheet returns to Confirm. In every other case the
    // view model's phase is used as is.
    val sheetPhase = when {
        isSubmitting -> AlbumImportPhase.Submitting
        importedCount != null && state.phase == AlbumImportPhase.Done -> AlbumImportPhase.Done
        importedCount == null && state.phase == AlbumImportPhase.Submitting -> AlbumImportPhase.Confirm
        else -> state.phase
    }

    // This is derived from sheetPhase rather than isSubmitting. It therefore stays true in the gap
    // where the parent has finished but the view model still reports Submitting, which keeps
    // dismissal blocked until Done is reached.
    val submitting = sheetPhase == AlbumImportPhase.Submitting
    // The sheet cannot be dismissed while an import is being submitted.
    val dismiss = {
        if (!submitting) onDismiss()
    }

    // Swipe-down and scrim taps arrive as onDismissRequest, so they pass through the guarded
    // dismiss lambda rather than onDismiss directly.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = SysaTraColors.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.Text(
                    text = stringResource(AlbumImportCopy.sheetTitleRes()),
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary
                )
                // Select-all appears only while confirming and only if there are new candidates.
                // Its label depends on whether every new candidate is selected; candidates already
                // in the album are ignored. Either label calls toggleSelectAllNewCandidates.
                if (sheetPhase == AlbumImportPhase.Confirm && state.newCandidateCount > 0) {
                    // Example: with three new candidates of which two are selected, allSelected is
                    // false and the button reads select all; tapping it hands the whole toggle to
                    // the view model.
                    val allSelected = state.candidates.filterNot { it.isAlreadyInAlbum }
                        .all { it.isSelected }
                    androidx.compose.material3.TextButton(onClick = viewModel::toggleSelectAllNewCandidates) {
                        androidx.compose.material3.Text(
                            stringResource(if (allSelected) AlbumImportCopy.deselectAllRes() else AlbumImportCopy.selectAllRes())
                        )
                    }
                } else if (!submitting) {
                    // This branch shows Cancel during Scanning, during Done, and during Confirm
                    // when there are no new candidates. It calls onDismiss directly, which is safe
                    // to do only because this branch is never shown while submitting.
                    androidx.compose.material3.TextButton(
                        onClick = onDismiss,
                        enabled = !submitting
                    ) {
                        androidx.compose.material3.Text(stringResource(AlbumImportCopy.cancelRes()))
                    }
                }
            }

            // Exactly one content composable is shown, chosen by the derived phase rather than by
            // state.phase.
            when (sheetPhase) {
                AlbumImportPhase.Scanning -> ScanningContent(state = state)
                AlbumImportPhase.Confirm -> ConfirmContent(
                    state = state,
                    onToggle = { id -> viewModel.toggleImportCandidate(id) },
                    onConfirm = {
                        val ids = viewModel.selectedFingerprintIds()
                        if (ids.isNotEmpty()) {
                            onConfirm(ids)
                        }
                    },
                    isSubmitting = isSubmitting
                )
                AlbumImportPhase.Submitting -> SubmittingContent()
                // The count shown is the view model state's importedCount, the one markDone
                // received, not the importedCount parameter. The finishing button closes the sheet
                // through onDismiss.
                AlbumImportPhase.Done -> DoneContent(
                    importedCount = state.importedCount,
                    albumTitle = albumTitle,
                    onDone = onDismiss
                )
            }
        }
    }
}

/**
 * Shows scan progress as a bar driven by state.progress and a text of scannedCount out of
 * totalCount, with the scanning title repeated in a tinted pill.
 */
@Composable
private fun ScanningContent(state: AlbumImportUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        androidx.compose.material3.Text(
            text = stringResource(AlbumImportCopy.scanningTitleRes()),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary
        )
        LinearProgressIndicator(
            progress = { state.progress },
            modifier = Modifier.fillMaxWidth(),
            color = SysaTraColors.primary
        )
        androidx.compose.material3.Text(
            text = stringResource(AlbumImportCopy.scanningProgressRes(), state.scannedCount, state.totalCount),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary
        )
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = SysaTraColors.accent.copy(alpha = 0.12f)
        ) {
            androidx.compose.material3.Text(
                text = stringResource(AlbumImportCopy.scanningTitleRes()),
                style = MaterialTheme.typography.labelLarge,
                color = SysaTraColors.accent,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * Lays out the confirm step from top to bottom: a summary line, optional already-in-album and new
 * stat pills, any error, the candidate grid, and the import button. The column scrolls, so a long
 * error plus the grid still reaches the button.
 */
@Composable
private fun ConfirmContent(
    state: AlbumImportUiState,
    onToggle: (String) -> Unit,
    onConfirm: () -> Unit,
    isSubmitting: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        // The summary uses candidates.size, which counts photos already in the album, and
        // selectedCount. The import button below uses selectedNewCount, so the two numbers can
        // differ.
        androidx.compose.material3.Text(
            text = stringResource(AlbumImportCopy.confirmSummaryRes(), state.candidates.size, state.selectedCount),
            style = MaterialTheme.typography.titleMedium,
            color = SysaTraColors.textPrimary,
            modifier = Modifier.padding(4.dp)
        )
        // The pills appear only when some candidates are already in the album; if every candidate
        // is new, no breakdown is shown.
        if (state.alreadyInAlbumCount > 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ImportStatPill(
                    count = state.alreadyInAlbumCount,
                    label = stringResource(AlbumImportCopy.statAlreadyInAlbumRes()),
                    color = SysaTraColors.warning
                )
                ImportStatPill(
                    count = state.newCandidateCount,
                    label = stringResource(AlbumImportCopy.statNewCandidatesRes()),
                    color = SysaTraColors.success
                )
            }
        }

        // An error is shown above the grid without hiding it, so candidates found before the error
        // stay selectable.
        state.error?.let { error ->
            androidx.compose.material3.Text(
                text = albumsErrorText(error),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = SysaTraColors.textSecondary
            )
        }

        if (state.candidates.isNotEmpty()) {
            // The grid sits inside a verticalScroll column, and a lazy grid cannot be measured
            // with unbounded height there. The fixed 360dp height gives it a bounded size and
            // makes it scroll on its own.
            LazyVerticalGrid(
                columns = GridCells.Fixed(AlbumImportCopy.GRID_COLUMNS),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(360.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Items are keyed by localId so a tile keeps its identity as selection changes.
                // Lazy layouts reject duplicate keys, so localId must be unique across candidates.
                items(
                    count = state.candidates.size,
                    key = { index -> state.candidates[index].localId }
                ) { index ->
                    val candidate = state.candidates[index]
                    ImportCandidateCell(
                        candidate = candidate,
                        onClick = { onToggle(candidate.localId) }
                    )
                }
            }
        }

        // The button is enabled only when at least one new candidate is selected and the parent is
        // not submitting. Its label shows selectedNewCount, which leaves out photos already in the
        // album.
        SysaTraPrimaryButton(
            onClick = onConfirm,
            modifier = Modifier.padding(vertical = 12.dp),
            enabled = state.selectedNewCount > 0 && !isSubmitting
        ) {
            androidx.compose.material3.Text(
                text = stringResource(AlbumImportCopy.importButtonRes(), state.selectedNewCount)
            )
        }
    }
}

/**
 * Draws one count over its label, with the background tinted at 12% alpha of the same color used
 * for the number.
 */
@Composable
private fun ImportStatPill(count: Int, label: String, color: Color) {
    Surface(
        modifier = Modifier.padding(end = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.12f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            androidx.compose.material3.Text(
                text = count.toString(),
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            androidx.compose.material3.Text(
                text = label,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * A tile has three looks: a photo already in the album is faded to 55%, labelled and not
 * clickable; an unselected new photo is darkened with an empty badge; a selected new photo gets a
 * stroke border and a filled badge.
 */
@Composable
internal fun ImportCandidateCell(
    candidate: AlbumImportCandidate,
    onClick: () -> Unit
) {
    // isAlreadyInAlbum wins over isSelected, so a candidate flagged as both is drawn as disabled
    // and never with a selection border.
    val selected = candidate.isSelected && !candidate.isAlreadyInAlbum
    val disabled = candidate.isAlreadyInAlbum
    val shape = RoundedCornerShape(AlbumPickerGridSelectionChrome.cornerRadius)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
            .alpha(if (disabled) 0.55f else 1f)
            .clip(shape)
            .then(
                if (selected) {
                    Modifier.border(
                        width = AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                        color = AlbumPickerGridSelectionChrome.selectedStrokeColor,
                        shape = shape
                    )
                } else {
                    Modifier
                }
            )
            .clickable(enabled = !disabled, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = candidate.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The dark overlay sits above the image but below the badge, which is drawn after it, so
        // the badge stays undimmed.
        if (!disabled && !selected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Color.Black.copy(alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha)
                    )
            )
        }
        if (disabled) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.Black.copy(alpha = 0.45f)
            ) {
                androidx.compose.material3.Text(
                    text = stringResource(AlbumImportCopy.statAlreadyInAlbumRes()),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        } else {
            // Only selectable tiles get a badge; the selected flag alone decides whether it is
            // drawn filled or empty.
            PhotoGridSelectionBadge(
                selected = selected,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(AlbumPickerGridSelectionChrome.badgeInset),
                badgeSide = AlbumPickerGridSelectionChrome.badgeSide
            )
        }
    }
}

/**
 * Uses a fixed 240dp height so the sheet does not shrink sharply while the confirm grid is
 * replaced by the spinner.
 */
@Composable
private fun SubmittingContent() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            androidx.compose.material3.CircularProgressIndicator(
                color = SysaTraColors.primary
            )
            androidx.compose.material3.Text(
                text = stringResource(AlbumImportCopy.submittingRes()),
                modifier = Modifier.padding(top = 16.dp),
                color = SysaTraColors.textSecondary
            )
        }
    }
}

/**
 * importedCount is formatted into the title string and albumTitle into the subtitle. onDone is the
 * only way forward from this screen apart from dismissing the sheet.
 */
@Composable
private fun DoneContent(
    importedCount: Int,
    albumTitle: String,
    onDone: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.height(56.dp),
            tint = SysaTraColors.success
        )
        androidx.compose.material3.Text(
            text = stringResource(AlbumImportCopy.doneTitleRes(), importedCount),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary
        )
        androidx.compose.material3.Text(
            text = stringResource(AlbumImportCopy.doneSubtitleRes(), albumTitle),
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textSecondary
        )
        SysaTraPrimaryButton(onClick = onDone) {
            Text(stringResource(AlbumImportCopy.doneConfirmRes()))
        }
    }
}
