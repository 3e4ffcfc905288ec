/*
 * Draws one square gallery cell with a photo or video thumbnail, status badges and optional
 * selection, drag, drop-target and context-menu behavior. Per-photo state (menu visibility, layout
 * coordinates, highlight pulse) is remembered under photo.id, so it resets when the cell shows a
 * different photo. Long press goes to an explicit handler, to the default context menu, or to the
 * drag detector, depending on which configs are present. Drag positions are mapped to window
 * coordinates through the coordinates captured during layout. Overlays are stacked in the Box in
 * order, and the mode flags decide which badges compete for each corner.
 */
package com.sysatra.feature.common

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Square album/gallery cell. Long-press opens context menu when [contextMenuItems] is set and no
 * other long-press handler, selection mode or drag config is active.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGridCell(
    photo: PhotoGridCellData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    isDropTarget: Boolean = false,
    isMergeSource: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    sceneMergeConfig: PhotoGridSceneMergeConfig? = null,
    dragRemoveConfig: PhotoGridDragRemoveConfig? = null,
    contextMenuItems: List<PhotoGridContextMenuItem>? = null,
    onHeroOriginChanged: ((PhotoGridHeroOrigin) -> Unit)? = null,
    onBoundsChanged: ((Long, Rect) -> Unit)? = null,
    onSelectionToggle: (() -> Unit)? = null,
) {
    // Keyed on photo.id so that a reused cell showing another photo starts with the menu closed,
    // no stale coordinates and no leftover highlight.
    val showContextMenu = remember(photo.id) { mutableStateOf(false) }
    // Written by sizeModifier's onGloballyPositioned and read in onDrag to turn pointer positions
    // into window coordinates; it stays null until the first layout pass.
    val intrinsicCoordinates = remember(photo.id) { mutableStateOf<LayoutCoordinates?>(null) }
    val highlightPulseAlpha = remember(photo.id) { mutableFloatStateOf(0f) }
    val haptic = LocalHapticFeedback.current
    val shape = RoundedCornerShape(cornerRadius)
    // An explicit onLongClick always wins. Otherwise the menu opener is used only when items exist
    // and no selection mode, scene-merge or drag-remove config is active. For example, with
    // dragRemoveConfig set and three menu items the handler is null, so the long press starts a
    // drag instead of opening the menu.
    val longPressHandler = onLongClick
        ?: if (
            contextMenuItems.isNullOrEmpty() ||
            isSelectionMode ||
            sceneMergeConfig != null ||
            dragRemoveConfig != null
        ) {
            null
        } else {
            { showContextMenu.value = true }
        }
    // A plain clickable is used when there is no long-press handler, which leaves long press to
    // the drag detector when one is installed.
    val clickableModifier = if (longPressHandler != null) {
        Modifier.combinedClickable(onClick = onClick, onLongClick = longPressHandler)
    } else {
        Modifier.clickable(onClick = onClick)
    }
    // Keyed on isHighlighted: turning it on fades the border alpha from 1 to 0 over 3000 ms.
    // Turning it off restarts the effect, which cancels a running animate and zeroes the alpha at
    // once.
    LaunchedEffect(photo.isHighlighted) {
        if (photo.isHighlighted) {
            highlightPulseAlpha.floatValue = 1f
            animate(
                initialValue = 1f,
                targetValue = 0f,
                animationSpec = tween(durationMillis = 3000),
            ) { value, _ ->
                highlightPulseAlpha.floatValue = value
            }
        } else {
            highlightPulseAlpha.floatValue = 0f
        }
    }
    // Reading floatValue during composition recomposes the cell on every animation frame, which
    // keeps the border alpha current.
    val highlightDecorationAlpha = highlightPulseAlpha.floatValue
    // The highlight border (2 dp accent) takes precedence over the new-item border (3 dp primary).
    // Once the pulse reaches 0 the new-item border comes back, but only outside selection mode and
    // when there is no print status.
    val cellDecorationModifier = when {
        highlightDecorationAlpha > 0f -> Modifier.border(
            width = 2.dp,
            color = SysaTraColors.accent.copy(alpha = highlightDecorationAlpha),
            shape = shape,
        )
        !isSelectionMode && photo.showsNewBadge && photo.printStatus == PhotoGridPrintStatus.None ->
            Modifier.border(width = 3.dp, color = SysaTraColors.primary, shape = shape)
        else -> Modifier
    }
    // Drag-to-remove reuses the scene-merge drag handling without a merge target.
    val mergeConfig = sceneMergeConfig ?: dragRemoveConfig?.let {
        // If both configs are given, sceneMergeConfig is used and dragRemoveConfig is ignored. The
        // drop-target pulse below checks sceneMergeConfig directly, so a cell with only
        // drag-remove never shows the drop overlay.
        PhotoGridSceneMergeConfig(
            draggingId = it.draggingId,
            null,
            onDragStart = it.onDragStart,
            onDragMove = it.onDragMove,
            onDragEnd = it.onDragEnd,
            onDragCancel = it.onDragCancel,
        )
    }
    // The pointerInput block is keyed only on photo.id and is not restarted when callbacks change;
    // reading through this state lets it always call the latest config's callbacks.
    val latestMergeConfig = rememberUpdatedState(mergeConfig)
    // Dragging is turned off in selection mode even when a config is present.
    val sceneMergeDrag = if (mergeConfig != null && !isSelectionMode) {
        Modifier.pointerInput(photo.id) {
            // A drag starts only after a long press. It fires haptic feedback and onDragStart with
            // the photo id. Each move consumes the change and reports an absolute window position,
            // not a delta. Before the first layout it falls back to the cell-local position.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    latestMergeConfig.value?.onDragStart?.invoke(photo.id)
                },
                onDrag = { change, _ ->
                    change.consume()
                    val local = change.position
                    val coords = intrinsicCoordinates.value
                    val root = coords?.localToWindow(local) ?: local
                    latestMergeConfig.value?.onDragMove?.invoke(root)
                },
                onDragEnd = { latestMergeConfig.value?.onDragEnd?.invoke() },
                onDragCancel = { latestMergeConfig.value?.onDragCancel?.invoke() },
            )
        }
    } else {
        Modifier
    }
    // The merge source dims to 0.42 over 150 ms, which marks the cell being dragged.
    val mergeSourceAlpha by animateFloatAsState(
        targetValue = if (isMergeSource) 0.42f else 1f,
        animationSpec = tween(durationMillis = 150),
        label = "sceneMergeSourceAlpha",
    )
    // Fades the drop overlay in over 180 ms, only when the cell is a drop target of a real
    // scene-merge config.
    val dropTargetPulseAlpha by animateFloatAsState(
        targetValue = if (isDropTarget && sceneMergeConfig != null) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "sceneMergeDropTargetAlpha",
    )
    // The caller's modifier comes first. Full width plus aspect ratio 1 makes the height equal the
    // width, so a 120 dp column yields a 120 by 120 cell.
    val sizeModifier = modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .onGloballyPositioned { coords -> intrinsicCoordinates.value = coords }
    // The hero-origin reporter is attached only when a listener is given, so cells without one do
    // no extra work.
    val heroOriginModifier = if (onHeroOriginChanged != null) {
        Modifier.reportPhotoGridHeroOrigin(onHeroOriginChanged)
    } else {
        Modifier
    }
    // Sends the window bounds under photo.id each time the layout position is reported, so a
    // caller can keep a map of visible cells.
    val boundsModifier = if (onBoundsChanged != null) {
        Modifier.onGloballyPositioned { coords ->
            onBoundsChanged(photo.id, coords.boundsInWindow())
        }
    } else {
        Modifier
    }

    // Clipping comes first, so the thumbnail and overlays are cut to the rounded shape. Alpha
    // comes last, so it dims the children but not the border drawn earlier in the chain.
    val cellModifier = sizeModifier
        .clip(shape)
        .then(cellDecorationModifier)
        .then(heroOriginModifier)
        .then(boundsModifier)
        .then(sceneMergeDrag)
        .then(clickableModifier)
        .alpha(mergeSourceAlpha)

    Box(modifier = cellModifier) {
        // Box children draw in declaration order: the thumbnail is at the bottom, and the drop
        // overlay and menu sit above the badges.
        PhotoGridThumbnail(
            uri = photo.uri,
            contentDescription = photo.contentDescription,
            modifier = Modifier.fillMaxSize(),
            version = photo.id,
            isVideo = photo.isVideo,
            shareCrypto = photo.shareCrypto,
            shareStableCacheKey = photo.shareStableCacheKey,
        )
        // In selection mode the selection badge replaces the video and live-photo badges, and the
        // group, print, sync, new and favorite badges further down are skipped.
        if (isSelectionMode) {
            if (onSelectionToggle != null) {
                // A separate 48 dp top-end touch target toggles selection without triggering the
                // cell's onClick.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(48.dp)
                        .clickable(onClick = onSelectionToggle),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    PhotoGridSelectionBadge(
                        selected = isSelected,
                        modifier = Modifier.padding(PhotoGridCellSelectionChrome.badgeInset),
                    )
                }
            } else {
                // Without a toggle callback the badge only displays state, and taps fall through
                // to the cell's onClick.
                PhotoGridSelectionBadge(
                    selected = isSelected,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(PhotoGridCellSelectionChrome.badgeInset),
                )
            }
        } else if (photo.isVideo) {
            VideoGridBadge(
                durationMs = photo.durationMs,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp),
            )
            VideoShareStatusBadge(
                status = photo.videoShareStatus,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
            )
            // This badge uses the same bottom-start slot as the share-status badge, so it appears
            // only when the share status is None.
            if (photo.isLocalOnlyInSharedAlbum &&
                photo.videoShareStatus == PhotoGridVideoShareStatus.None
            ) {
                LocalOnlyInSharedAlbumBadge(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp),
                )
            }
        } else if (photo.isLivePhoto) {
            LivePhotoGridBadge(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
            )
        }

        // The tint, plus icon and border all fade with one alpha. At 0 none of them are composed.
        if (dropTargetPulseAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(dropTargetPulseAlpha)
                    .background(SysaTraColors.DropTarget.accent.copy(alpha = 0.28f)),
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(26.dp)
                    .alpha(dropTargetPulseAlpha),
                shape = CircleShape,
                color = Color.White,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = null,
                    tint = SysaTraColors.DropTarget.accent,
                    modifier = Modifier.padding(5.dp),
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(dropTargetPulseAlpha)
                    .border(
                        width = 3.dp,
                        color = SysaTraColors.DropTarget.accent,
                        shape = shape,
                    ),
            )
        }

        if (!isSelectionMode) {
            // Null group counts are treated as 0, so they never reach the threshold of 2.
            val duplicateSiblingCount = photo.duplicateCountInGroup ?: 0
            val burstSiblingCount = photo.burstCountInGroup ?: 0
            // Videos get no group badge here because their duration badge holds bottom-end.
            // Duplicates win over bursts: duplicate count 3 with burst count 5 shows only the
            // duplicate badge with 3.
            when {
                photo.isVideo -> Unit
                duplicateSiblingCount >= 2 -> DuplicateBadge(
                    count = duplicateSiblingCount,
                    memberIndex = photo.duplicateIndexInGroup,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(3.dp),
                )
                burstSiblingCount >= 2 -> SceneBadge(
                    count = burstSiblingCount,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(3.dp),
                )
            }
            PrintStatusBadge(
                status = photo.printStatus,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            )
            // Videos get no cloud badge. Live photos show it only when sync failed, lifted by 28
            // dp of bottom padding above the live-photo badge. Other photos always pass their
            // syncBadge.
            if (photo.isVideo || photo.isLivePhoto) {
                if (!photo.isVideo && photo.syncBadge == AlbumGridSyncBadge.Failed) {
                    CloudSyncBadge(
                        badge = photo.syncBadge,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 28.dp),
                    )
                }
            } else {
                CloudSyncBadge(
                    badge = photo.syncBadge,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp),
                )
            }
            // Shown under the same condition as the 3 dp new-item border. Both are suppressed once
            // a print status exists, because that status also uses top-end.
            if (photo.showsNewBadge && photo.printStatus == PhotoGridPrintStatus.None) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = SysaTraColors.textPrimary.copy(alpha = 0.92f),
                ) {
                    Text(
                        text = "NEW",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            if (photo.isFavorite) {
                // The favorite badge moves to top-start whenever top-end is taken by a print
                // status or NEW; for example, print status None with showsNewBadge true puts it at
                // TopStart.
                val favoriteAlignment = if (photo.printStatus == PhotoGridPrintStatus.None &&
                    !photo.showsNewBadge
                ) {
                    Alignment.TopEnd
                } else {
                    Alignment.TopStart
                }
                FavoriteGridBadge(
                    modifier = Modifier
                        .align(favoriteAlignment)
                        .padding(6.dp),
                )
            }
        }

        // The menu opens only through the default long-press handler; an explicit onLongClick
        // never sets showContextMenu. Each item closes the menu before running its action.
        contextMenuItems?.let { items ->
            if (!isSelectionMode && items.isNotEmpty()) {
                DropdownMenu(
                    expanded = showContextMenu.value,
                    onDismissRequest = { showContextMenu.value = false },
                ) {
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                showContextMenu.value = false
                                item.onClick()
                            },
                        )
                    }
                }
            }
        }
    }
}
