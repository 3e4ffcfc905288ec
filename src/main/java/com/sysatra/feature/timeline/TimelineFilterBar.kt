/*
 * Renders the timeline's library chip bar. It builds one chip spec per bar case from the state's
 * counts and selection, then hands them to the shared chip bar, sometimes with a trailing video
 * sort dropdown. Chip taps and sort choices go out through callbacks. The only local state is the
 * dropdown's open flag, which is kept in composition.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun TimelineLibraryChipBar(
    state: TimelineLibraryChipBarState,
    onChipSelected: (TimelineLibraryChip) -> Unit,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    showVideoSort: Boolean = true,
    onVideoSortChanged: (TimelineVideoSortOrder) -> Unit = {}
) {
    // barCases receives the thumbnail, unplaced and not-in-album counts, so which chips appear can
    // change as those counts change.
    val chips = TimelineLibraryChip.barCases(
        thumbnailCount = state.counts.thumbnails,
        unplacedCount = state.counts.unplaced,
        notInAlbumCount = state.counts.notInAlbum
    )
    // A chip is marked selected only when it equals the state's selected chip.
    val specs = chips.map { chip ->
        TimelineFilterChipSpec(
            label = chipLabel(chip, state.counts.countFor(chip), state.showCounts),
            selected = state.selection.selected == chip,
            onClick = remember(selectable, onChipSelected, chip) {
                { if (selectable) onChipSelected(chip) }
            }
        )
    }
    // The sort menu is only offered while the video chip is the active selection.
    val showMenu = selectable &&
        showVideoSort &&
        state.selection.selected == TimelineLibraryChip.Video
    // The trailing slot is a RowScope lambda passed to TimelineFilterChipBar; null means no extra
    // content is passed.
    val trailing: (@Composable RowScope.() -> Unit)? = if (showMenu) {
        { TimelineVideoSortMenu(state.videoSortOrder, onVideoSortChanged) }
    } else {
        null
    }
    TimelineFilterChipBar(specs, modifier, trailing)
}

@Composable
private fun TimelineVideoSortMenu(
    order: TimelineVideoSortOrder,
    onOrderSelected: (TimelineVideoSortOrder) -> Unit
) {
    // The open flag survives recomposition at this call site. It goes back to false on dismiss or
    // after an item is picked.
    var expanded by remember { mutableStateOf(false) }
    // The Box gives DropdownMenu a parent to position against, alongside the pill-shaped Surface
    // that opens it.
    Box {
        Surface(
            modifier = Modifier.clickable { expanded = true },
            shape = RoundedCornerShape(50),
            color = SysaTraColors.surface,
            border = BorderStroke(1.dp, SysaTraColors.border)
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 7.dp, end = 10.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = stringResource(order.titleRes()),
                    color = SysaTraColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1
                )
                // The arrow has no content description because the order title beside it already
                // carries the meaning.
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SysaTraColors.textSecondary
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // There is one item per enum entry in declaration order, including the current order.
            // Picking any item, even the current one, closes the menu and then reports that entry.
            TimelineVideoSortOrder.entries.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(stringResource(entry.titleRes())) },
                    onClick = {
                        expanded = false
                        onOrderSelected(entry)
                    }
                )
            }
        }
    }
}

/**
 * The localized chip title is combined with the count by timelineFilterChipLabel, with showCounts
 * passed through.
 */
@Composable
private fun chipLabel(chip: TimelineLibraryChip, count: Int, showCounts: Boolean): String =
    timelineFilterChipLabel(
        title = stringResource(TimelineLibraryChipCopy.titleRes(chip)),
        count = count,
        showCounts = showCounts
    )
