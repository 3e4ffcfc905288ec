/*
 * Renders one cell of a lazy photo grid for adding assets to an album. Each cell shows a cropped
 * thumbnail, dimmed unless selected, with count, media-type, selection and preview overlays. The
 * class captures the grid's data and shared state once, and invoke is then called for each index
 * from a LazyGridItemScope. While laid out, each cell writes its window bounds into liveCellFrames
 * under its grid id, which lets drag-selection code hit-test cells. Taps on the cell toggle
 * selection unless suppressNextClick is set, and a corner button opens a preview.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.LivePhotoGridBadge
import com.sysatra.feature.common.PhotoGridSelectionBadge
import com.sysatra.feature.common.VideoGridBadge

/**
 * Only whether rubberSession is null is read here. suppressNextClick is both read and reset by the
 * cell's click handler, so it is shared with whatever sets it after a drag.
 */
internal class AlbumAddPhotoGridItemContent(
    private val items: List<AlbumAddPhotoItem>,
    private val selectedLocalAssetIds: Set<String>,
    private val cellShape: RoundedCornerShape,
    private val onToggle: (AlbumAddPhotoItem) -> Unit,
    private val liveCellFrames: SnapshotStateMap<Long, Rect>,
    private val rubberSession: MutableState<Any?>,
    private val suppressNextClick: MutableState<Boolean>,
    private val onOpenPreview: (AlbumAddPhotoItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be a valid position in items; any other index throws.
        val item = items[index]
        val gridId = AlbumAddPhotosDragSelectionKeys.toGridId(item.localAssetId)
        val sel = item.localAssetId in selectedLocalAssetIds
        // A burst count takes precedence over a duplicate count. With burstCount 3 and
        // duplicateCount 5 the badge reads "×3". Counts that are null or below 2 give no badge.
        val badge = when {
            item.burstCount != null && item.burstCount!! >= 2 -> "×${item.burstCount}"
            item.duplicateCount != null && item.duplicateCount!! >= 2 -> "×${item.duplicateCount}"
            else -> null
        }
        // Keyed on gridId, so the cleanup runs when the cell leaves composition or shows a
        // different asset. While a drag session is active the last frame is kept, so the drag can
        // still see cells that scrolled away.
        DisposableEffect(gridId) {
            onDispose {
                if (rubberSession.value == null) {
                    liveCellFrames.remove(gridId)
                }
            }
        }
        // The cell has a fixed height of 110dp. Its window bounds are rewritten on every
        // placement, so liveCellFrames follows scrolling.
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(cellShape)
                .onGloballyPositioned { coordinates ->
                    liveCellFrames[gridId] = coordinates.boundsInWindow()
                }
                .then(
                    if (sel) {
                        // Only selected cells get the stroke; an unselected cell adds the empty
                        // Modifier and so no border.
                        Modifier.border(
                            AlbumPickerGridSelectionChrome.selectedStrokeWidth,
                            AlbumPickerGridSelectionChrome.selectedStrokeColor,
                            cellShape,
                        )
                    } else {
                        Modifier
                    },
                ).clickable(onClick = {
                    // A drag selection that just ended swallows the click it produces.
                    if (suppressNextClick.value) {
                        // Clearing the flag swallows exactly one click, so the next tap toggles
                        // normally.
                        suppressNextClick.value = false
                    } else {
                        onToggle(item)
                    }
                }),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item.uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The dark overlay sits above the image and below the badges, so unselected thumbnails
            // look dimmed while their badges stay fully visible.
            if (!sel) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha)),
                )
            }
            if (badge != null) {
                Text(
                    badge,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(SysaTraColors.textPrimary.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = SysaTraColors.surface,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A video badge wins over a live-photo badge, and only one of the two is drawn.
            if (item.isVideo) {
                VideoGridBadge(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp),
                    durationMs = item.durationMs,
                )
            } else if (item.isLivePhoto) {
                LivePhotoGridBadge(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp),
                )
            }
            PhotoGridSelectionBadge(
                selected = sel,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(AlbumPickerGridSelectionChrome.badgeInset),
                badgeSide = AlbumPickerGridSelectionChrome.badgeSide,
            )
            // The label is resolved here in composition because the semantics block below is not a
            // composable scope.
            val previewA11y = stringResource(AlbumAddPhotosCopy.previewA11yRes())
            // This round button has its own click handler, so a tap on it opens the preview
            // instead of toggling selection.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .semantics {
                        // The label and Button role let accessibility services announce this small
                        // icon as a preview control, since the glyph itself has no text.
                        contentDescription = previewA11y
                        role = Role.Button
                    }
                    .clickable(
                        onClick = { onOpenPreview(item) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                RecommendationPreviewExpandArrowsGlyph(
                    color = Color.White,
                    modifier = Modifier.size(13.dp),
                )
            }
        }
    }
}
