/*
 * Renders the photo cell at a grid index: it reads the item, derives selected, drop-target and
 * dragging flags from shared state, binds the optional handlers to that photo, and hands
 * everything to PhotoGridCell. The drag, merge, frame and click-suppression state objects are
 * passed in, so all cells read and write the same instances.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

internal class SectionedPhotoGridItemContent(
    private val items: List<Any?>,
    private val selectedIds: Set<Long>,
    private val onPhotoLongClick: ((PhotoGridCellData) -> Unit)?,
    private val onSelectionBadgeClick: ((PhotoGridCellData) -> Unit)?,
    private val contextMenuItemsForPhoto: ((PhotoGridCellData) -> List<PhotoGridContextMenuItem>?)?,
    private val onHeroOriginReady: ((PhotoGridCellData, PhotoGridHeroOrigin) -> Unit)?,
    private val dragSelection: PhotoGridDragSelectionConfig?,
    private val sceneMergeConfig: PhotoGridSceneMergeConfig?,
    private val dragRemoveConfig: PhotoGridDragRemoveConfig?,
    private val onPhotoClick: (PhotoGridCellData) -> Unit,
    private val cornerRadius: Dp,
    private val isSelectionMode: Boolean,
    private val sceneMergeState: MutableState<PhotoGridSceneMergeState>,
    private val sceneMergeReleasingSourceId: MutableState<Long?>,
    private val dragRemoveDraggingId: MutableState<Long?>,
    private val cellFrames: SnapshotStateMap<Long, Rect>,
    private val suppressNextClick: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws ClassCastException when the item at this index is not PhotoGridCellData, so this
        // content fits only indices that hold photos.
        val photo = items[index] as PhotoGridCellData
        val isSelected = selectedIds.contains(photo.id)
        val isDropTarget = sceneMergeState.value.dropTargetId == photo.id
        // True for the active merge drag, the merge source still being released, or the removal
        // drag; e.g. id 7 stays marked while the releasing source is 7, even with draggingId null.
        val isDragging = sceneMergeState.value.draggingId == photo.id ||
            sceneMergeReleasingSourceId.value == photo.id ||
            dragRemoveDraggingId.value == photo.id
        // Each bound callback is rebuilt only when the handler or the photo instance changes.
        // Otherwise the cell keeps receiving the same lambda.
        val longClickCallback: (() -> Unit)? = onPhotoLongClick?.let { handler ->
            remember(handler, photo) { PhotoClickCallback(handler, photo) }
        }
        val badgeClickCallback: (() -> Unit)? = onSelectionBadgeClick?.let { handler ->
            remember(handler, photo) { PhotoSelectionBadgeClickCallback(handler, photo) }
        }
        // Not remembered, so the menu list is recomputed on each recomposition; a null function or
        // a null result gives no items.
        val contextMenuItems = contextMenuItemsForPhoto?.invoke(photo)
        val heroOriginCallback: ((PhotoGridHeroOrigin) -> Unit)? = onHeroOriginReady?.let { handler ->
            remember(handler, photo) { PhotoHeroOriginCallback(handler, photo) }
        }
        // Cell frames are only tracked when some drag gesture can use them.
        val onFrameChanged = if (dragSelection == null && sceneMergeConfig == null && dragRemoveConfig == null) {
            null
        } else {
            // Remembered without keys, so one callback instance serves this cell while it stays
            // composed.
            remember { CellFrameCallback(cellFrames) }
        }
        // suppressNextClick is a shared state object, so its current value is read at click time
        // rather than captured here.
        val clickCallback = remember(onPhotoClick, photo) {
            PhotoLongPressClickCallback(onPhotoClick, photo, suppressNextClick)
        }
        // isDragging goes in as isMergeSource, so removal drags also set that flag.
        PhotoGridCell(
            photo = photo,
            onClick = clickCallback,
            cornerRadius = cornerRadius,
            isSelectionMode = isSelectionMode,
            isSelected = isSelected,
            isDropTarget = isDropTarget,
            isMergeSource = isDragging,
            onLongClick = longClickCallback,
            sceneMergeConfig = sceneMergeConfig,
            dragRemoveConfig = dragRemoveConfig,
            contextMenuItems = contextMenuItems,
            onHeroOriginChanged = heroOriginCallback,
            onBoundsChanged = onFrameChanged,
            onSelectionToggle = badgeClickCallback,
        )
    }
}
