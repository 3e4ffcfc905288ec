/*
 * Draws a row of compact chips above an album's photos: three source chips (all, mine, others) and
 * a separate print-ready toggle. The caller owns all state. It passes in the current filter, the
 * print-ready flag and the counts, and gets clicks back through the two callbacks, so a chip's
 * highlight only changes once the caller recomposes with new values. Each label joins a string
 * resource with its count through AlbumPhotoSourceFilterCopy.chipLabel. CompactSourceChip gives
 * every chip the same shape, colours and text style.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraColors

/** Compact chips for photo source filters and print-ready; hidden when there are no photos and source chips are off. */
@Composable
internal fun AlbumSourceFilterChips(
    showChips: Boolean,
    sourceFilter: AlbumPhotoSourceFilter,
    onlyPrintable: Boolean,
    counts: AlbumSourceFilterChipCounts,
    onSourceFilterSelected: (AlbumPhotoSourceFilter) -> Unit,
    onToggleOnlyPrintable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is skipped only when both conditions hold. With no photos but showChips true, the
    // source chips still render with zero counts. With photos but showChips false, only the
    // print-ready chip can appear.
    if (counts.all == 0 && !showChips) {
        return
    }
    // Horizontal scrolling lets the chips run past the screen width instead of wrapping. The
    // scroll state is remembered, so the offset survives recomposition.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = AlbumDetailChromeInsets.horizontal, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each source chip is selected by comparing sourceFilter to its own value, so at most one
        // of the three is highlighted.
        if (showChips) {
            CompactSourceChip(
                label = AlbumPhotoSourceFilterCopy.chipLabel(
                    stringResource(AlbumPhotoSourceFilterCopy.filterAllRes()),
                    counts.all,
                ),
                selected = sourceFilter == AlbumPhotoSourceFilter.All,
                onClick = { onSourceFilterSelected(AlbumPhotoSourceFilter.All) },
            )
            CompactSourceChip(
                label = AlbumPhotoSourceFilterCopy.chipLabel(
                    stringResource(AlbumPhotoSourceFilterCopy.filterMineRes()),
                    counts.mine,
                ),
                selected = sourceFilter == AlbumPhotoSourceFilter.Mine,
                onClick = { onSourceFilterSelected(AlbumPhotoSourceFilter.Mine) },
            )
            CompactSourceChip(
                label = AlbumPhotoSourceFilterCopy.chipLabel(
                    stringResource(AlbumPhotoSourceFilterCopy.filterOthersRes()),
                    counts.others,
                ),
                selected = sourceFilter == AlbumPhotoSourceFilter.Others,
                onClick = { onSourceFilterSelected(AlbumPhotoSourceFilter.Others) },
            )
        }
        // The print-ready chip depends only on the feature flag, not on showChips. Its selection
        // comes from onlyPrintable, so it combines with whichever source filter is active.
        if (PrintSurfaceFeature.isEnabled()) {
            CompactSourceChip(
                label = AlbumPhotoSourceFilterCopy.chipLabel(
                    stringResource(AlbumPhotoSourceFilterCopy.filterPrintableRes()),
                    counts.printable,
                ),
                selected = onlyPrintable,
                onClick = onToggleOnlyPrintable,
            )
        }
    }
}

/** Single-line secondary chip. */
@Composable
private fun CompactSourceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip gets a light tint of the primary colour, and an unselected one a faint
    // border-colour fill.
    val background = if (selected) {
        SysaTraColors.primary.copy(alpha = 0.16f)
    } else {
        SysaTraColors.border.copy(alpha = 0.28f)
    }
    val textColor = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary
    val shape = RoundedCornerShape(14.dp)
    // Remembering the interaction source keeps the same instance across recompositions of this
    // chip.
    val interactionSource = remember { MutableInteractionSource() }
    // Plain clickable without an indication, so no ripple is drawn.
    Surface(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        ),
        shape = shape,
        color = background,
    ) {
        // maxLines keeps the label on one line. The selected chip is also set apart by a heavier
        // font weight as well as its colour.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = textColor,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = 15.sp,
            ),
        )
    }
}
