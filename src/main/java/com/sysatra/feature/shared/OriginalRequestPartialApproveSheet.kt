/*
 * Shows a modal bottom sheet where the user picks which photos of an original request to approve,
 * and hands the chosen ids to onConfirm. Whether each id can be approved is read from the
 * thumbnail entry at the same list position. Unreadable ids get a badge, start unselected and
 * ignore taps. The selection is a set held in Compose state and is reset whenever the request id
 * or the readable set changes. PartialApproveThumbCell only draws a tile from the flags it is
 * given and reports taps back.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.PhotoGridSelectionBadge
import com.sysatra.feature.common.PhotoGridThumbnail

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OriginalRequestPartialApproveSheet(
    request: OriginalRequestDto,
    thumbs: List<OriginalRequestThumbRef?>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    // Blank ids are dropped first, so thumbs is matched against positions in this filtered list,
    // not the request's raw list.
    val ids = request.photoFingerprintIds().filter { it.isNotBlank() }
    // Keyed on request id and thumbs only. For example, ids [a, b, c] with readable flags [true,
    // false] gives {a, c}, because index 2 is past the end of thumbs, so unreadableCount is 1.
    // Because this is a set, an id repeated in ids counts as readable if any of its positions is
    // readable.
    val readableIds = remember(request.requestId, thumbs) {
        ids.filterIndexed { i, _ -> thumbs.isOriginalReadable(i) }.toSet()
    }
    val unreadableCount = ids.count { it !in readableIds }
    // The sheet opens with every readable id already selected, so confirming right away approves
    // all photos that can be approved.
    var selected by remember(request.requestId, readableIds) {
        mutableStateOf(readableIds)
    }
    // Skipping the partially expanded state makes the sheet open at full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text(stringResource(OriginalRequestCopy.partialTitleRes()))
            Text(
                text = stringResource(OriginalRequestCopy.partialHintRes()),
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
            )
            // One shared hint is shown when at least one id is unreadable. Each affected tile also
            // carries its own badge.
            if (unreadableCount > 0) {
                Text(
                    text = stringResource(OriginalRequestCopy.partialUnreadableHintRes()),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            // With no ids the grid is replaced by a message, and the confirm button below stays
            // enabled.
            if (ids.isEmpty()) {
                Text(
                    text = stringResource(OriginalRequestCopy.partialEmptyRes()),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            } else {
                // The column count adapts to the width, at 88dp or more per column, which matches
                // the fixed 88dp tile size.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 88.dp),
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by position and id, so a repeated id still gets its own cell. The
                    // thumbnail is still looked up by grid position.
                    itemsIndexed(ids, key = { index, id -> "$index:$id" }) { gridIndex, id ->
                        PartialApproveThumbCell(
                            ref = thumbs.getOrNull(gridIndex),
                            selected = id in selected,
                            unreadable = id !in readableIds,
                            onClick = {
                                if (id !in readableIds) return@PartialApproveThumbCell
                                selected = if (id in selected) selected - id else selected + id
                            },
                        )
                    }
                }
            }
            // Confirm is enabled when there are no ids, which sends an empty list, or when at
            // least one id is selected. Set plus and minus keep insertion order, so ids toggled
            // back on come last, and a repeated id is sent once.
            SysaTraPrimaryButton(
                onClick = {
                    if (ids.isEmpty()) onConfirm(emptyList()) else onConfirm(selected.toList())
                },
                enabled = ids.isEmpty() || selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.shared_original_request_partial_confirm))
            }
            // Cancel calls the same onDismiss as swiping the sheet away, so onConfirm is not
            // called.
            SysaTraSecondaryOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 16.dp),
            ) {
                Text(stringResource(R.string.shared_original_request_cancel))
            }
        }
    }
}

// Indices without a thumbnail entry are treated as readable.
private fun List<OriginalRequestThumbRef?>.isOriginalReadable(index: Int): Boolean {
    // A position past the end of thumbs counts as readable. A null entry, or an entry whose flag
    // is not true, counts as unreadable.
    if (index >= size) return true
    return this[index]?.localOriginalReadable == true
}

/**
 * Draws one fixed 88dp tile and holds no state of its own. The whole tile is clickable even when
 * unreadable; the caller's onClick ignores those taps.
 */
@Composable
private fun PartialApproveThumbCell(
    ref: OriginalRequestThumbRef?,
    selected: Boolean,
    unreadable: Boolean,
    onClick: () -> Unit,
) {
    val cornerRadiusDp = AlbumPickerGridSelectionChrome.cornerRadius
    Box(
        modifier = Modifier
            .size(88.dp)
            .clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(cornerRadiusDp))
                .then(
                    if (selected) {
                        // Clip is applied before the border, and both use the same corner radius,
                        // so the selection stroke follows the rounded edge.
                        Modifier.border(
                            width = AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                            color = AlbumPickerGridSelectionChrome.selectedStrokeColor,
                            shape = RoundedCornerShape(cornerRadiusDp),
                        )
                    } else {
                        Modifier
                    },
                ),
        ) {
            if (ref != null) {
                // The uri, shareCrypto and cacheKey are all taken from the ref for this grid
                // position.
                PhotoGridThumbnail(
                    uri = ref.uri,
                    null,
                    modifier = Modifier.fillMaxSize(),
                    shareCrypto = ref.shareCrypto,
                    shareStableCacheKey = ref.cacheKey,
                )
            } else {
                // A plain surface-colored box fills the tile when there is no thumbnail entry at
                // this position.
                Box(modifier = Modifier.fillMaxSize().background(SysaTraColors.surface))
            }
            // Unselected tiles are dimmed. Unreadable ids can never be selected, so they always
            // stay dimmed.
            if (!selected) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha)),
                )
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(AlbumPickerGridSelectionChrome.badgeInset),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The white dot is drawn before the badge, so it sits centered behind it and only
                // appears when the tile is selected.
                Box(modifier = Modifier.size(16.dp).background(Color.White, CircleShape))
            }
            PhotoGridSelectionBadge(
                selected = selected,
                badgeSide = AlbumPickerGridSelectionChrome.badgeSide,
            )
        }
        // The unreadable caption sits in a semi-transparent black strip along the bottom edge,
        // above the thumbnail and the dim overlay.
        if (unreadable) {
            Text(
                text = stringResource(OriginalRequestCopy.partialUnreadableBadgeRes()),
                color = Color.White,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(vertical = 2.dp),
            )
        }
    }
}
