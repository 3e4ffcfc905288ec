/*
 * Shows a full-height bottom sheet where the user reviews suggested photos for an album and picks
 * which ones to add. The sheet holds no selection state of its own: the caller passes the records,
 * the selected ids, the saving flag and the error, and gets each tap back through onToggle,
 * onDismiss or onJoinSelected. While isSaving is true, every way out of the sheet or into a change
 * is blocked, and the join button shows a spinner. RowHeader supplies the cancel button and the
 * title above the grid.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.PhotoGridSelectionBadge

@Composable
fun AlbumAISuggestionReviewSheet(
    albumTitle: String,
    records: List<AlbumAiReviewRecord>,
    selectedIds: Set<String>,
    isSaving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onToggle: (String) -> Unit,
    onJoinSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only ids that match a shown record are counted, so stray ids in selectedIds are ignored. For
    // example, selectedIds {a, b, x} with records a, b, c gives 2.
    val selectedCount = records.count { it.localId in selectedIds }

    ModalBottomSheet(
        onDismissRequest = { if (!isSaving) onDismiss() },
        sheetState = sheetState,
        modifier = modifier,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
        ) {
            // RowHeader takes the dismiss callback and the saving flag by position, in that order.
            RowHeader(onDismiss, isSaving)
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The album title fills the placeholder of the subtitle resource that
                // AlbumAiReviewCopy chooses.
                Text(
                    stringResource(AlbumAiReviewCopy.appendSubtitleRes(), albumTitle),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textSecondary,
                )
                // This shows the same filtered count that drives the join button, so the label and
                // the button's enabled state always agree.
                Text(
                    stringResource(AlbumAiReviewCopy.selectedCountRes(), selectedCount),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = SysaTraColors.textPrimary,
                )
                // The fixed 360dp height bounds the lazy grid inside the Column, so the error text
                // and join button below it stay in view while the grid scrolls on its own.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(AlbumAiReviewCopy.GRID_COLUMNS),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().height(360.dp),
                ) {
                    // Keying by localId keeps each cell's identity stable when records change.
                    // Lazy grids need unique keys, so two records with the same localId would
                    // throw.
                    items(records, key = { it.localId }) { record ->
                        val isSelected = record.localId in selectedIds
                        // One shape is used for both the clip and the border, so the selection
                        // stroke follows the rounded corners exactly.
                        val shape = RoundedCornerShape(AlbumPickerGridSelectionChrome.cornerRadius)
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(110.dp)
                                    .clip(shape)
                                    .then(
                                        if (isSelected) {
                                            Modifier.border(
                                                AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                                                AlbumPickerGridSelectionChrome.selectedStrokeColor,
                                                shape,
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ).clickable(enabled = !isSaving) { onToggle(record.localId) },
                        ) {
                            // Crop fills the whole 110dp cell whatever the photo's aspect ratio.
                            // The null content description leaves the image out of accessibility.
                            AsyncImage(
                                model = record.uri,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // Unselected cells get a black overlay at the chrome's dim alpha, so
                            // selected photos stand out at full brightness.
                            if (!isSelected) {
                                Box(
                                    modifier =
                                        Modifier
                                            .fillMaxSize()
                                            .background(
                                                Color.Black.copy(
                                                    alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha,
                                                ),
                                            ),
                                )
                            }
                            // The badge is drawn after the image and the overlay, so it sits on
                            // top of both in the top-end corner.
                            PhotoGridSelectionBadge(
                                selected = isSelected,
                                modifier =
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(AlbumPickerGridSelectionChrome.badgeInset),
                                badgeSide = AlbumPickerGridSelectionChrome.badgeSide,
                            )
                        }
                    }
                }
                // The error line appears only when error is non-null. It sits below the grid and
                // above the join button.
                error?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelMedium,
                        color = SysaTraColors.error,
                    )
                }
            }
            // The button is enabled only when at least one shown record is selected and no save is
            // in progress, so onJoinSelected cannot fire twice while a save runs.
            SysaTraPrimaryButton(
                onClick = onJoinSelected,
                enabled = selectedCount > 0 && !isSaving,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                if (isSaving) {
                    // While saving, a small spinner replaces the label. It uses the background
                    // colour to contrast with the button's fill.
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.dp,
                        color = SysaTraColors.background,
                    )
                } else {
                    // The label repeats the filtered selected count, for example 3 when three
                    // shown records are selected.
                    Text(stringResource(AlbumAiReviewCopy.joinButtonRes(), selectedCount))
                }
            }
        }
    }
}

// Top bar of the sheet: cancel button on the left, title centered.
@Composable
private fun RowHeader(
    onDismiss: () -> Unit,
    isSaving: Boolean,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Cancel calls onDismiss directly rather than going through the sheet's dismiss request.
        // It is disabled while saving, which matches the guard on swipe dismissal.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.CenterStart),
            enabled = !isSaving,
        ) {
            Text(stringResource(com.sysatra.feature.common.R.string.common_cancel))
        }
        // Centring the title in the Box keeps it in the middle of the bar whatever the width of
        // the cancel button.
        Text(
            stringResource(AlbumAiReviewCopy.navTitleRes()),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = SysaTraColors.textPrimary,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}
