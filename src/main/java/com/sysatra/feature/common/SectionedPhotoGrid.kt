/*
 * Renders photo sections as one lazy grid: an optional full-width leading header, a title row for
 * each titled section, then one keyed cell per photo. Three drag modes share the composable's
 * state. Drag selection uses a pointer detector on the surrounding Box that feeds points to
 * PhotoGridDragSelection, with a per-frame edge auto-scroll loop. Scene merge and drag-remove are
 * handed to the cells as config objects whose callbacks update the state here. The cells receive
 * cellFrames and several MutableState holders, so the cells and this function read and write the
 * same bounds, merge state, releasing id and click-suppression flag. A scene-merge drop starts a
 * release animation overlay, and merge state is fully reset only when that overlay reports it has
 * finished.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import kotlinx.coroutines.isActive

/**
 * Photo grid with optional section headers, a leading header, drag selection,
 * scene merge by dragging one cell onto another, and drag-remove.
 */
@Composable
fun SectionedPhotoGrid(
    sections: List<PhotoGridSection>,
    onPhotoClick: (PhotoGridCellData) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    columns: Int = 3,
    gap: Dp = 8.dp,
    isSelecting: Boolean = false,
    selectedIds: Set<Long> = emptySet(),
    onPhotoLongClick: ((PhotoGridCellData) -> Unit)? = null,
    onPhotoSelectToggle: ((PhotoGridCellData) -> Unit)? = null,
    onPhotoOpen: ((PhotoGridCellData, PhotoGridHeroOrigin) -> Unit)? = null,
    contextMenuItems: ((PhotoGridCellData) -> List<PhotoGridContextMenuItem>)? = null,
    dragSelection: PhotoGridDragSelectionConfig? = null,
    sceneMergeEnabled: Boolean = false,
    onSceneMerge: ((draggedId: Long, targetId: Long) -> Unit)? = null,
    dragRemoveEnabled: Boolean = false,
    onDragRemoveActiveChange: (Boolean) -> Unit = {},
    onDragRemoveGridPoint: (Offset) -> Unit = {},
    onDragRemoveRelease: (Long, Offset) -> Unit = { _, _ -> },
    gridState: LazyGridState = rememberLazyGridState(),
    header: (@Composable () -> Unit)? = null,
) {
    // Bounds of each photo cell keyed by photo id, filled by the item content that receives this
    // map. Selection, drop-target lookup and both overlays read it, and a missing entry makes
    // those paths skip or fall back.
    val cellFrames = remember { mutableStateMapOf<Long, Rect>() }
    var gridCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Non-null only while a drag selection is running. It turns off user scrolling of the grid and
    // keeps the auto-scroll loop alive.
    var stickySession by remember {
        mutableStateOf<PhotoGridDragSelection.StickyRectSession?>(null)
    }
    // The last window-space drag point, replayed by the auto-scroll loop so that cells scrolled
    // under a still finger are still handled.
    var lastDragWindowPoint by remember { mutableStateOf<Offset?>(null) }
    // The drag Y in Box-local space, used to measure the distance to the viewport edges.
    var lastDragLocalY by remember { mutableStateOf<Float?>(null) }
    // Kept as a holder rather than a plain delegate so the item content can read and clear it. It
    // is raised after a drag-selection session or a drag-remove release, so the click that ends
    // the gesture is ignored.
    val suppressNextClickState = remember { mutableStateOf(false) }
    var suppressNextClick by suppressNextClickState
    val sceneMergeStateHolder = remember { mutableStateOf(PhotoGridSceneMergeState()) }
    var sceneMergeState by sceneMergeStateHolder
    var sceneMergePoint by remember { mutableStateOf<Offset?>(null) }
    // While this is set, the dragged-cell overlay is hidden and the release overlay plays instead.
    var releaseAnimation by remember { mutableStateOf<SceneMergeReleaseAnimation?>(null) }
    val releasingIdState = remember { mutableStateOf<Long?>(null) }
    var releasingId by releasingIdState
    val dragRemoveDraggingIdState = remember { mutableStateOf<Long?>(null) }
    var dragRemoveDraggingId by dragRemoveDraggingIdState
    var dragRemoveGridPoint by remember { mutableStateOf<Offset?>(null) }
    val hapticFeedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The edge zone in pixels where auto-scroll starts. It is recomputed only when the density
    // changes.
    val edgeInsetPx = remember(density) { with(density) { 80.dp.toPx() } }
    // Drag-remove gives way to scene merge and to selection mode. For example, dragRemoveEnabled =
    // true with isSelecting = true gives false.
    val dragRemoveActive = dragRemoveEnabled && !sceneMergeEnabled && !isSelecting

    // A click is suppressed only when a session actually began. A drag that never started a
    // session leaves the next click alone.
    fun finishDragSession() {
        if (stickySession != null) {
            suppressNextClick = true
        }
        stickySession = null
        lastDragWindowPoint = null
        lastDragLocalY = null
    }

    // The merge callback fires only for two known, different ids. State is reset in every case.
    // This is reached only as the no-animation fallback of beginSceneMergeRelease.
    fun finishSceneMerge(draggedId: Long?, targetId: Long?) {
        if (draggedId != null && targetId != null && draggedId != targetId && onSceneMerge != null) {
            onSceneMerge(draggedId, targetId)
        }
        sceneMergeState = PhotoGridSceneMergeState()
        sceneMergePoint = null
        releasingId = null
    }

    // The merge callback runs at once, before the animation, so the animation is purely visual. If
    // the cell is missing from sections or has no recorded frame, the merge finishes without
    // animation. In the non-merge case, nulls are passed so no callback fires.
    fun beginSceneMergeRelease(draggedId: Long, targetId: Long?, releasePoint: Offset, merge: Boolean) {
        val cell = findPhotoGridCell(sections, draggedId)
        if (cell == null) {
            finishSceneMerge(if (merge) draggedId else null, if (merge) targetId else null)
            return
        }
        val startBounds = cellFrames[draggedId]
        if (startBounds == null) {
            finishSceneMerge(if (merge) draggedId else null, if (merge) targetId else null)
            return
        }
        if (merge && targetId != null && draggedId != targetId && onSceneMerge != null) {
            onSceneMerge(draggedId, targetId)
        }
        // The released cell flies to the target's center on merge, otherwise back to its own cell.
        val endCenter = if (merge && targetId != null) {
            // If the target's frame is unknown, the cell lands where it was released.
            cellFrames[targetId]?.center ?: releasePoint
        } else {
            startBounds.center
        }
        // The item content receives this as sceneMergeReleasingSourceId while the animation plays.
        // onFinished clears it.
        releasingId = draggedId
        releaseAnimation = SceneMergeReleaseAnimation(
            cell,
            draggedId,
            targetId,
            releasePoint,
            endCenter,
            startBounds,
            merge,
        )
        // Drag state is cleared now. The release overlay carries everything it needs in the
        // animation object.
        sceneMergeState = PhotoGridSceneMergeState()
        sceneMergePoint = null
    }

    // The point is stored on every move, but merge state is copied only when the resolved target
    // changes. This keeps writes to the shared holder rare.
    fun updateSceneMergeDropTarget(point: Offset) {
        sceneMergePoint = point
        val target = resolveSceneMergeDropTarget(point, cellFrames, sceneMergeState.draggingId)
        if (target != sceneMergeState.dropTargetId) {
            sceneMergeState = sceneMergeState.copy(dropTargetId = target)
        }
    }

    // Does nothing without a drag-selection config. An existing session applies its rectangle at
    // the new point, and each (id, selected) change is forwarded to onDragSelect. Otherwise a
    // session is attempted. If beginStickyRectSession returns null, nothing is stored and the next
    // point tries again.
    fun handleDragPoint(point: Offset) {
        val config = dragSelection ?: return
        // A plain snapshot of the frames, so the selection helpers see one consistent set of
        // bounds for this point.
        val boundsMap = cellFrames.toMap()
        val existingSession = stickySession
        if (existingSession != null) {
            PhotoGridDragSelection
                .applyStickyRectAt(existingSession, point, boundsMap)
                .forEach { (cellId, selected) -> config.onDragSelect(cellId, selected) }
            lastDragWindowPoint = point
            return
        }
        val session = PhotoGridDragSelection.beginStickyRectSession(
            point = point,
            frames = boundsMap,
            selectedIds = config.selectedIds,
        )
        if (session != null) {
            stickySession = session
            lastDragWindowPoint = point
            PhotoGridDragSelection
                .applyStickyRectAt(session, point, boundsMap)
                .forEach { (cellId, selected) -> config.onDragSelect(cellId, selected) }
        }
    }

    // If drag-remove stops being allowed mid-drag, for example because selection mode turns on,
    // the drag is dropped and the caller is told it is inactive, so the caller does not stay in
    // the active state.
    LaunchedEffect(dragRemoveActive, isSelecting) {
        if (!dragRemoveActive && dragRemoveDraggingId != null) {
            dragRemoveDraggingId = null
            dragRemoveGridPoint = null
            onDragRemoveActiveChange(false)
        }
    }

    // Built only when merging is enabled, a merge callback exists and selection mode is off.
    // Otherwise the cells get null.
    val sceneMergeConfig = if (sceneMergeEnabled && onSceneMerge != null && !isSelecting) {
        val draggingId = sceneMergeState.draggingId
        val dropTargetId = sceneMergeState.dropTargetId
        // Starting a new drag cancels any release animation still playing, so the new drag's
        // overlay is not hidden.
        val onDragStart = remember {
            { id: Long ->
                releaseAnimation = null
                releasingId = null
                sceneMergeState = PhotoGridSceneMergeState(draggingId = id)
            }
        }
        val onDragMove = remember {
            { point: Offset -> updateSceneMergeDropTarget(point) }
        }
        // The merge flag is true only for a target that exists and is not the dragged cell. The
        // release point falls back to the dragged cell's own center when no move was recorded.
        val onDrop = remember(sections, onSceneMerge) {
            {
                val draggedId = sceneMergeState.draggingId
                if (draggedId != null) {
                    val targetId = sceneMergeState.dropTargetId
                    val releasePoint = sceneMergePoint ?: cellFrames[draggedId]?.center
                    if (releasePoint != null) {
                        beginSceneMergeRelease(
                            draggedId,
                            targetId,
                            releasePoint,
                            targetId != null && targetId != draggedId,
                        )
                    }
                }
            }
        }
        // Cancelling never merges. It animates back when a point is known and otherwise resets the
        // merge state directly.
        val onCancel = remember(onSceneMerge, sections) {
            {
                val draggedId = sceneMergeState.draggingId
                val releasePoint = if (draggedId != null) {
                    sceneMergePoint ?: cellFrames[draggedId]?.center
                } else {
                    null
                }
                if (draggedId != null && releasePoint != null) {
                    beginSceneMergeRelease(draggedId, null, releasePoint, false)
                } else {
                    sceneMergeState = PhotoGridSceneMergeState()
                    sceneMergePoint = null
                }
            }
        }
        // Carries the dragging and target ids read in this composition, alongside the remembered
        // callbacks.
        PhotoGridSceneMergeConfig(draggingId, dropTargetId, onDragStart, onDragMove, onDrop, onCancel)
    } else {
        null
    }

    val dragRemoveConfig = if (dragRemoveActive) {
        val draggingId = dragRemoveDraggingId
        val onDragStart = remember(onDragRemoveActiveChange) {
            { id: Long ->
                dragRemoveDraggingId = id
                onDragRemoveActiveChange(true)
            }
        }
        val onDragMove = remember(onDragRemoveGridPoint) {
            { point: Offset ->
                dragRemoveGridPoint = point
                onDragRemoveGridPoint(point)
            }
        }
        // Drag state is cleared and the caller is told the drag is inactive before the release is
        // forwarded. The release reaches the caller, and the next click is suppressed, only when
        // both the id and a moved-to point are known.
        val onRelease = remember(onDragRemoveRelease, onDragRemoveActiveChange) {
            {
                val id = dragRemoveDraggingId
                val point = dragRemoveGridPoint
                dragRemoveDraggingId = null
                dragRemoveGridPoint = null
                onDragRemoveActiveChange(false)
                if (id != null && point != null) {
                    suppressNextClick = true
                    onDragRemoveRelease(id, point)
                }
            }
        }
        // Cancel clears state and reports inactivity without calling the release callback.
        val onCancel = remember(onDragRemoveActiveChange) {
            {
                dragRemoveDraggingId = null
                dragRemoveGridPoint = null
                onDragRemoveActiveChange(false)
            }
        }
        PhotoGridDragRemoveConfig(draggingId, onDragStart, onDragMove, onRelease, onCancel)
    } else {
        null
    }

    // Auto-scrolls the grid while a drag selection is held near the top or bottom edge.
    LaunchedEffect(stickySession != null, dragSelection != null) {
        // The effect is keyed on booleans, so it restarts only when a session starts or ends, not
        // on every point.
        if (stickySession == null || dragSelection == null) return@LaunchedEffect
        while (isActive && stickySession != null) {
            // Each frame turns the drag Y's nearness to an edge into a scroll delta. Zero means
            // the drag is outside the edge zones.
            withFrameMillis {
                val localY = lastDragLocalY ?: return@withFrameMillis
                val coordinates = gridCoordinates ?: return@withFrameMillis
                val viewportHeight = coordinates.size.height.toFloat()
                val delta = PhotoGridDragEdgeScroll.velocityForVisibleY(
                    visibleY = localY,
                    viewportHeight = viewportHeight,
                    edgeInset = edgeInsetPx,
                )
                if (delta == 0f) return@withFrameMillis
                // A raw delta scrolls the state directly even though userScrollEnabled is false
                // during the session.
                gridState.dispatchRawDelta(delta)
                lastDragWindowPoint?.let { windowPoint ->
                    handleDragPoint(windowPoint)
                }
            }
        }
    }

    // pointerInput(Unit) never restarts, so its lambdas go through this holder to reach the
    // handleDragPoint from the latest composition, with the current dragSelection and selectedIds.
    val latestHandleDragPoint = rememberUpdatedState<(Offset) -> Unit> { handleDragPoint(it) }

    Box(
        modifier = modifier
            .onGloballyPositioned { gridCoordinates = it }
            .then(
                if (dragSelection != null) {
                    // Local pointer offsets are turned into window points, or used as they are if
                    // the grid has not been positioned yet. Each drag change is consumed so it
                    // does not also reach other handlers.
                    Modifier.pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { localOffset ->
                                lastDragLocalY = localOffset.y
                                latestHandleDragPoint.value(gridCoordinates?.localToWindow(localOffset) ?: localOffset)
                            },
                            onDragEnd = { finishDragSession() },
                            onDragCancel = { finishDragSession() },
                            onDrag = { change, _ ->
                                change.consume()
                                lastDragLocalY = change.position.y
                                latestHandleDragPoint.value(
                                    gridCoordinates?.localToWindow(change.position) ?: change.position,
                                )
                            },
                        )
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        // User scrolling is off during a selection session, so finger movement selects rather than
        // scrolls. The auto-scroll loop moves the grid instead.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            userScrollEnabled = stickySession == null,
        ) {
            if (header != null) {
                item(
                    key = "leading-header",
                    span = { GridItemSpan(maxLineSpan) },
                    contentType = "photo_grid_leading_header",
                ) {
                    header()
                }
            }
            sections.forEach { section ->
                if (section.title.isNotEmpty()) {
                    // Sections with an empty title get no header row. The title row spans the full
                    // line width.
                    item(
                        key = "header-${section.title}",
                        span = { GridItemSpan(maxLineSpan) },
                        contentType = "photo_grid_section_header",
                    ) {
                        Text(
                            text = section.title,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SysaTraColors.textSecondary,
                        )
                    }
                }
                // A cell that is being dragged, released or drag-removed is dimmed here because an
                // overlay draws it instead. A click that belongs to the gesture that just ended is
                // swallowed once.
                val itemContent = SectionedPhotoGridItemContent(
                    items = section.items,
                    selectedIds = selectedIds,
                    onPhotoLongClick = onPhotoLongClick,
                    onSelectionBadgeClick = onPhotoSelectToggle,
                    contextMenuItemsForPhoto = contextMenuItems,
                    onHeroOriginReady = onPhotoOpen,
                    dragSelection = dragSelection,
                    sceneMergeConfig = sceneMergeConfig,
                    dragRemoveConfig = dragRemoveConfig,
                    onPhotoClick = onPhotoClick,
                    cornerRadius = gap,
                    isSelectionMode = isSelecting,
                    sceneMergeState = sceneMergeStateHolder,
                    sceneMergeReleasingSourceId = releasingIdState,
                    dragRemoveDraggingId = dragRemoveDraggingIdState,
                    cellFrames = cellFrames,
                    suppressNextClick = suppressNextClickState,
                )
                // Keys are photo ids, so an id must appear only once across all sections.
                items(
                    count = section.items.size,
                    key = { section.items[it].id },
                    contentType = { "photo_grid_photo" },
                ) { index ->
                    itemContent(this, index)
                }
            }
        }

        // The scene-merge drag is checked before drag-remove when choosing which cell to draw
        // under the finger.
        val overlayDraggingId = sceneMergeState.draggingId ?: dragRemoveDraggingId
        val overlayPoint = when {
            sceneMergeState.draggingId != null -> sceneMergePoint
            dragRemoveDraggingId != null -> dragRemoveGridPoint
            else -> null
        }
        // gridCoordinates is a delegated property, so Kotlin cannot smart-cast it after the null
        // check, and the !! below relies on that check.
        if (overlayDraggingId != null && overlayPoint != null && releaseAnimation == null &&
            gridCoordinates != null
        ) {
            val cell = findPhotoGridCell(sections, overlayDraggingId)
            val startBounds = cellFrames[overlayDraggingId]
            // With no matching cell or no recorded frame, no overlay is drawn.
            if (cell != null && startBounds != null) {
                SceneMergeDragOverlay(cell, overlayPoint, startBounds, gridCoordinates!!, gap)
            }
        }

        releaseAnimation?.let { animation ->
            gridCoordinates?.let { coordinates ->
                val onFinished = remember(hapticFeedback) {
                    { merged: Boolean ->
                        if (merged) {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        releaseAnimation = null
                        releasingId = null
                        sceneMergePoint = null
                        sceneMergeState = PhotoGridSceneMergeState()
                    }
                }
                SceneMergeReleaseOverlay(animation, coordinates, gap, onFinished)
            }
        }
    }
}

/**
 * Shifts a local point by the window position of the bounds. For example, bounds top-left (0, 200)
 * and local (50, 30) give (50, 230).
 */
private fun LayoutCoordinates.localToWindow(local: Offset): Offset {
    val bounds = boundsInWindow()
    return Offset(bounds.left + local.x, bounds.top + local.y)
}
