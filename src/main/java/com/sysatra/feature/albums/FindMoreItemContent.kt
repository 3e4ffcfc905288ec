/*
 * Renders one cell of the find-more lazy grid from a captured candidate list, selected-id set and
 * saving flag. When invoked with an item scope and an index, it looks up the candidate, checks
 * whether its localId is in selectedIds, and builds a clipped 110dp box. The box holds a cropped
 * thumbnail, a black dim layer shown only when the candidate is unselected, and a top-end
 * selection badge. Selected cells also get a rounded border drawn with the shared picker chrome
 * values. Taps pass the localId to onToggle and are disabled while isSaving is true.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.PhotoGridSelectionBadge

/** Grid cell for a candidate: thumbnail, dim overlay when unselected, and selection badge. */
private class FindMoreItemContent(
            private val items: List<AlbumFindMoreCandidate>,
    private val selectedIds: Set<String>,
    private val isSaving: Boolean,
    private val onToggle: (String) -> Unit,
) {
    @Composable
            operator fun invoke(
                at: LazyGridItemScope,
                index: Int
            ) {
                // items.get throws IndexOutOfBoundsException for an index outside the captured
                // list, so the grid's item count must match items.size.
                val candidate = items.get(index);
                // Selection is decided only by localId membership; a candidate whose id is absent
                // renders dimmed and with an unselected badge.
                val selected = selectedIds.contains(candidate.localId);
                // The same rounded shape is used for the clip and the selected border, so the
                // stroke follows the clipped corners.
                val border = RoundedCornerShape(AlbumPickerGridSelectionChrome.cornerRadius)
                val isSelected = selected;
                // Clip comes before the border and clickable in the chain, so the stroke and the
                // press feedback stay inside the rounded corners.
                Box(
                    modifier = Modifier.fillMaxWidth()
                                    .height(110.dp)
                                    .clip(border)
                                    .then(
                                            if (isSelected) {
                                                    (Modifier)
                                                            .border(
                                                                    AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                                                        AlbumPickerGridSelectionChrome.selectedStrokeColor,
                                                                    border
                                                               )
                                           } else Modifier.then(Modifier)
                                   )
                                    .clickable(
                                            enabled = !isSaving, onClick = { onToggle(candidate.localId) }
                               )
                   ) {
                                // The thumbnail is the first child and so is drawn underneath the
                                // overlay and the badge.
                                AsyncImage(
                                        model = candidate.uri,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                       )
                                // The dim layer uses the shared unselected alpha, so selected
                                // thumbnails alone show at full brightness.
                                if (!selected) {
                                                    Box(
                                        modifier = Modifier.fillMaxSize()
                                                    .background(Color.Black
                                                                                        .copy(
                                                                                                alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha
                                                                                   )
                                                                                        )
                                   )
                                  }
                          // The badge is drawn last so it sits above the image and overlay, inset
                          // from the top-end corner.
                          PhotoGridSelectionBadge(
                                        selected = selected,
                                        modifier = (Modifier.align(Alignment.TopEnd))
                                                    .padding(AlbumPickerGridSelectionChrome.badgeInset),
                                 badgeSide = AlbumPickerGridSelectionChrome.badgeSide
                                       )
                  }
         }
}
