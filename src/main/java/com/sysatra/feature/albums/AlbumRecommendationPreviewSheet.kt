/*
 * Renders a bottom sheet that previews the media in an album recommendation and lets the user pick
 * which items go into the new album before tapping create. AlbumRecommendationPreviewSheet reads
 * everything from one RecommendationPreviewUi and reports taps through callbacks, so the caller
 * owns all state. Selection, select-all, preview and create go out as events and come back as a
 * new session. While session.isCreating is true, the sheet refuses to hide, the grid stops
 * scrolling, and every tap target is disabled. The full-screen preview dialog is shown only while
 * previewMediaId matches an item.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.LivePhotoGridBadge
import com.sysatra.feature.common.PhotoGridSelectionBadge
import com.sysatra.feature.common.VideoGridBadge

@Composable
fun AlbumRecommendationPreviewSheet(
    session: RecommendationPreviewUi,
    onDismiss: () -> Unit,
    onToggle: (Long) -> Unit,
    onToggleSelectAll: () -> Unit,
    onOpenPreview: (Long) -> Unit,
    onDismissPhotoPreview: () -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The lambda below is handed to the sheet state once, so it reads isCreating through this
    // updated-state holder to see the current value rather than the one captured on first
    // composition.
    val isCreatingNow = rememberUpdatedState(session.isCreating)
    // Any move to Hidden is vetoed while creating, so swipes and scrim taps cannot close the sheet
    // mid-create; other transitions are always allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !isCreatingNow.value },
    )
    // Heights are in dp and use integer math. For an 800dp screen, 800 - 48 = 752 beats 640, so
    // the gap wins. For 200dp, 152 loses to 160. The 48dp gap applies whenever the screen is at
    // least 240dp tall.
    val screenH = LocalConfiguration.current.screenHeightDp
    // Sheet leaves a 48dp gap at the top, but never gets shorter than 4/5 of the screen.
    val sheetHeight = (screenH - 48).coerceAtLeast(screenH * 4 / 5)
    // The count drives both the "selected of" line and the create button's enabled check.
    val selectedSnapshot = session.selectedMediaIds.size
    val creating = session.isCreating

    // The video disclosure is derived from the selected items only, so it updates as the user
    // toggles tiles.
    val disclosureOutcome = RecommendationPreviewAssembler.videoDisclosure(session.selectedItems)
    val disclosureRes = RecommendationPreviewCopy.videoDisclosureRes(disclosureOutcome)
    val disclosureCount = RecommendationPreviewCopy.videoDisclosureCount(disclosureOutcome)

    // The creating check here repeats the sheet-state veto for dismiss requests that bypass
    // confirmValueChange, such as the back gesture.
    ModalBottomSheet(
        onDismissRequest = { if (!creating) onDismiss() },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // The column has a fixed height, so the grid's weight below takes whatever space the
        // header and button leave.
        Column(
            Modifier
                .fillMaxWidth()
                .height(sheetHeight.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top chrome receives creating as selectAllDisabled, which locks both the close
            // and select-all buttons during creation.
            RecommendationPreviewTopChrome(
                title = albumRecommendationTitle(session.recommendation),
                hasMultipleTiles = session.items.size > 1,
                allSelected = session.allSelected,
                selectAllDisabled = creating,
                onDismiss = onDismiss,
                onToggleSelectAll = onToggleSelectAll,
            )
            // The header holds the context sentence, the selection count, an optional video
            // disclosure and a grid hint, spaced 12dp apart.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val context = recommendationPreviewContextLine(session)
                Text(
                    context,
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textTertiary,
                )
                // The format gets the selected count first and the total item count second, for
                // example 3 and 10.
                Text(
                    stringResource(
                        RecommendationPreviewCopy.selectedOfRes(),
                        selectedSnapshot,
                        session.items.size,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.Medium,
                )
                // The disclosure line appears only when both the resource and the count resolve;
                // otherwise the line is omitted and takes no space.
                if (disclosureRes != null && disclosureCount != null) {
                    Text(
                        stringResource(disclosureRes, disclosureCount),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                Text(
                    stringResource(RecommendationPreviewCopy.gridHintRes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            // With no items, a message replaces the grid. The create button below is then disabled
            // regardless of selectedMediaIds.
            if (session.items.isEmpty()) {
                Text(
                    stringResource(RecommendationPreviewCopy.emptyRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(
                        horizontal = 24.dp,
                        vertical = 16.dp,
                    ),
                )
            } else {
                // The column count comes from one shared constant, so tile width depends on screen
                // width while tile height stays fixed in the cell.
                val cells = GridCells.Fixed(RecommendationPreviewCopy.GRID_COLUMNS)
                val contentPadding = PaddingValues(
                    horizontal = 24.dp,
                    vertical = 12.dp,
                )
                val vArr = Arrangement.spacedBy(8.dp)
                val hArr = Arrangement.spacedBy(8.dp)
                // weight(1f) makes the grid fill the space left in the fixed-height column, which
                // keeps the create button pinned at the bottom while the tiles scroll.
                val gridModifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                val cornerShape = RoundedCornerShape(AlbumPickerGridSelectionChrome.cornerRadius)
                // Scrolling is switched off while creating, along with the tile taps.
                LazyVerticalGrid(
                    columns = cells,
                    modifier = gridModifier,
                    contentPadding = contentPadding,
                    verticalArrangement = vArr,
                    horizontalArrangement = hArr,
                    userScrollEnabled = !creating,
                ) {
                    // mediaId is the lazy-list key, so ids must be unique within session.items; a
                    // repeated key makes Compose throw. Stable keys also keep scroll position when
                    // items change.
                    items(
                        session.items,
                        key = { it.mediaId },
                    ) { item ->
                        RecommendationPreviewGridCell(
                            item = item,
                            isSelected = item.mediaId in session.selectedMediaIds,
                            tapEnabled = !creating,
                            cornerShape = cornerShape,
                            onClick = { onToggle(item.mediaId) },
                            onOpenPreview = { onOpenPreview(item.mediaId) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The button is enabled only when at least one item is selected, the grid is not
            // empty, and no create is running.
            SysaTraPrimaryButton(
                onClick = onCreate,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 24.dp,
                        vertical = 8.dp,
                    ),
                enabled = selectedSnapshot > 0 && session.items.isNotEmpty() && !creating,
            ) {
                // While creating, a spinner in the background color replaces the label inside the
                // still-visible button.
                if (creating) {
                    CircularProgressIndicator(
                        Modifier.height(20.dp),
                        strokeWidth = 2.dp,
                        color = SysaTraColors.background,
                    )
                } else {
                    Text(stringResource(RecommendationPreviewCopy.createRes()))
                }
            }
        }
    }

    // The dialog's presence is driven only by previewMediaId. A null id, or one with no matching
    // item, shows nothing, so dismissing means the caller clears that id.
    val previewItem = session.items.firstOrNull { it.mediaId == session.previewMediaId }
    if (previewItem != null) {
        // Turning off the platform default width lets the black backdrop span the full screen.
        Dialog(
            onDismissRequest = onDismissPhotoPreview,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // A tap anywhere on the backdrop, including on the image, fires onDismissPhotoPreview.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable(onClick = onDismissPhotoPreview),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit shows the whole image letterboxed inside the 16dp padding,
                // unlike the cropped grid tiles.
                AsyncImage(
                    model = previewItem.uri,
                    contentDescription = stringResource(RecommendationPreviewCopy.previewA11yRes()),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * The header row puts a close button on the left, a one-line centered title in the middle, and
 * either select-all or a spacer on the right.
 */
@Composable
private fun RecommendationPreviewTopChrome(
    title: String,
    hasMultipleTiles: Boolean,
    allSelected: Boolean,
    selectAllDisabled: Boolean,
    onDismiss: () -> Unit,
    onToggleSelectAll: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 8.dp,
                vertical = 4.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The close button shares the creating lock, so the sheet cannot be dismissed from here
        // mid-create either.
        TextButton(onClick = onDismiss, enabled = !selectAllDisabled) {
            Text("")
        }
        // weight(1f) gives the title all the width the side controls leave; long titles are cut
        // with an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = SysaTraColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // Select-all is offered only when there are two or more tiles. The label flips to
        // deselect-all when every item is already selected.
        if (hasMultipleTiles) {
            TextButton(
                onClick = onToggleSelectAll,
                enabled = !selectAllDisabled,
            ) {
                Text(
                    stringResource(
                        if (allSelected) RecommendationPreviewCopy.deselectAllRes()
                        else RecommendationPreviewCopy.selectAllRes(),
                    ),
                )
            }
        } else {
            // A fixed 72dp spacer stands in for the missing button so the title keeps room on the
            // right side.
            Spacer(Modifier.size(72.dp))
        }
    }
}

/**
 * Each tile stacks layers in drawing order: cropped image, dim layer when unselected, media-type
 * badge, selection badge, expand button, and a white wash when taps are disabled.
 */
@Composable
internal fun RecommendationPreviewGridCell(
    item: RecommendationPreviewItem,
    isSelected: Boolean,
    tapEnabled: Boolean,
    cornerShape: RoundedCornerShape,
    onClick: () -> Unit,
    onOpenPreview: () -> Unit,
) {
    // The tile is clipped before the border is drawn so the image corners match the border's
    // rounded shape. Tapping anywhere outside the expand button toggles selection.
    Box(
        Modifier
            .fillMaxWidth()
            .height(110.dp)
            .clip(cornerShape)
            .then(
                if (isSelected) {
                    Modifier.border(
                        AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                        AlbumPickerGridSelectionChrome.selectedStrokeColor,
                        cornerShape,
                    )
                } else Modifier,
            )
            .clickable(enabled = tapEnabled, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image has no content description because the expand button below carries the tile's
        // accessibility label.
        AsyncImage(
            model = item.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Unselected tiles are darkened, so selected ones stand out without reading the badge.
        if (!isSelected) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Color.Black.copy(alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha),
                    ),
            )
        }
        when {
            // The when picks at most one bottom-left badge. A video badge, with its duration,
            // takes priority if an item is flagged as both video and live photo.
            item.isVideo -> VideoGridBadge(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
                item.durationMs,
            )
            item.isLivePhoto -> LivePhotoGridBadge(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
            )
        }
        // The selection badge is always drawn and shows the checked or unchecked state in the
        // top-right corner.
        PhotoGridSelectionBadge(
            selected = isSelected,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(AlbumPickerGridSelectionChrome.badgeInset),
            badgeSide = AlbumPickerGridSelectionChrome.badgeSide,
        )
        // The label is resolved outside the semantics block because stringResource can be called
        // only from composable code.
        val expandA11y = stringResource(RecommendationPreviewCopy.previewA11yRes())
        // This inner clickable handles its own taps, so touching the 30dp circle opens the preview
        // instead of toggling selection.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .semantics(mergeDescendants = false) {
                    contentDescription = expandA11y
                }
                .clickable(enabled = tapEnabled, onClick = onOpenPreview),
            contentAlignment = Alignment.Center,
        ) {
            RecommendationPreviewExpandArrowsGlyph(
                color = Color.White,
                modifier = Modifier.size(13.dp),
            )
        }
        // The white wash is drawn last so it covers every layer, including both badges, while
        // creation runs.
        if (!tapEnabled) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Color.White.copy(alpha = 0.35f),
                    ),
            )
        }
    }
}

/** Two diagonal arrows pointing to the top-left and bottom-right corners. */
@Composable
internal fun RecommendationPreviewExpandArrowsGlyph(color: Color, modifier: Modifier = Modifier) {
    // Every measurement scales with the smaller side. With d = 100 the stroke is 14, the arrowhead
    // arms are 36, the inset is 10, and each shaft runs from 46 to the corner at 10, or from 54 to
    // 90.
    Canvas(modifier = modifier) {
        val d = size.minDimension
        val stroke = d * 0.14f
        val head = d * 0.36f
        val pad = d * 0.10f
        val inner = d * 0.46f
        val a = Offset(pad, pad)
        val b = Offset(d - pad, d - pad)

        // The top-left arrow is a shaft from near the center out to point a, plus two arms running
        // right and down from a.
        drawLine(color, Offset(inner, inner), a, stroke, StrokeCap.Round)
        drawLine(color, a, Offset(a.x + head, a.y), stroke, StrokeCap.Round)
        drawLine(color, a, Offset(a.x, a.y + head), stroke, StrokeCap.Round)

        // The bottom-right arrow mirrors the first through the center, using d - inner and b, with
        // arms running left and up.
        drawLine(color, Offset(d - inner, d - inner), b, stroke, StrokeCap.Round)
        drawLine(color, b, Offset(b.x - head, b.y), stroke, StrokeCap.Round)
        drawLine(color, b, Offset(b.x, b.y - head), stroke, StrokeCap.Round)
    }
}

/**
 * Builds the header's context sentence, switching between a partial-ready wording and the normal
 * description for each recommendation kind.
 */
@Composable
private fun recommendationPreviewContextLine(session: RecommendationPreviewUi): String {
    val rec = session.recommendation
    // The check compares the cluster's total size with the number of items actually loaded. When
    // it is true, both branches report both numbers instead of the recommendation's own photo
    // count.
    val usePartial = RecommendationPreviewAssembler.usesPartialReadyCopy(
        session.clusterTotal,
        session.items.size,
    )
    // Because the when is used as an expression, it must cover every copy subtype, so a new
    // subtype needs its own branch here.
    return when (val c = rec.copy) {
        is AlbumRecommendationCopy.Place -> {
            if (usePartial) {
                // The partial format gets the place name, then the cluster total, then the loaded
                // item count.
                stringResource(
                    RecommendationPreviewCopy.partialReadyRes(),
                    c.placeName,
                    session.clusterTotal,
                    session.items.size,
                )
            } else {
                // The full description uses the photo count stored on the copy, not
                // session.items.size.
                stringResource(
                    R.string.albums_reco_place_description,
                    c.placeName,
                    c.photoCount,
                )
            }
        }
        is AlbumRecommendationCopy.RecentMonth -> {
            if (usePartial) {
                // Recent-month copies have no name of their own, so the fixed recent-album title
                // fills the name slot in the shared partial format.
                val name = stringResource(R.string.albums_reco_recent_album_title)
                stringResource(
                    RecommendationPreviewCopy.partialReadyRes(),
                    name,
                    session.clusterTotal,
                    session.items.size,
                )
            } else {
                // Without partial wording, the recent-month sentence needs only the copy's photo
                // count.
                stringResource(R.string.albums_reco_recent_description, c.photoCount)
            }
        }
    }
}
