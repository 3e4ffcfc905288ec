/*
 * Draws one row of a memoir timeline: a dot-and-line axis on the left, and a content column with a
 * title, counts, cities, a date, a long-press menu and a photo block. The photo block shows a
 * collapsed strip of first-screen photos. A chevron or a horizontal swipe expands it into paged
 * candidate photos. A candidate can be long-pressed and dragged onto the first-screen area to call
 * onPin. TimelineAxisRow owns the split and the expand flag, while PhotoBlock owns the drag state
 * and the first-screen bounds in root coordinates that PhotoCell's drag positions are tested
 * against. Thumbnails are requested through onEnsureThumbs each time the set of visible refs
 * changes.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineCandidateLayout
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineCandidatePages
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineExpandGesture
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineFirstScreen

/**
 * Everything the row changes is reported through callbacks. It computes the first-screen and
 * overflow split itself and decides from that whether expanding is offered.
 */
@Composable
fun TimelineAxisRow(
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    skipped: Boolean,
    preferredPrefix: List<String>,
    excludedFromFirstScreen: Set<String>,
    isLast: Boolean,
    onToggleSkip: () -> Unit,
    onPin: (String) -> Unit,
    onDemote: (String) -> Unit,
    onEditCity: () -> Unit,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    onEnsureThumbs: (List<String>) -> Unit,
) {
    // Set by a long press on the header row. Cleared by dismissing the menu or picking an item. It
    // is not keyed, so it is not reset when row.id changes.
    var menuOpen by remember { mutableStateOf(false) }
    // Keyed on row.id, so a composition slot that starts showing a different row begins collapsed
    // again.
    var expanded by remember(row.id) { mutableStateOf(false) }
    // The split is recomputed only when the refs, the preferred prefix or the exclusions change.
    // Its firstScreen and more lists drive every layout choice below.
    val split = remember(row.photoRefs, preferredPrefix, excludedFromFirstScreen) {
        MemoryTimelineFirstScreen.split(row.photoRefs, preferredPrefix, excludedFromFirstScreen)
    }
    // Expanding is offered only when some photos sit outside the first screen. This gates both the
    // chevron and the swipe detector.
    val canExpand = split.more.isNotEmpty()
    // Re-runs when the row, either list or the expand flag changes. Collapsed requests only the
    // first-screen refs. Expanded requests first-screen refs followed by the overflow, e.g. 3 + 10
    // gives 13 refs.
    LaunchedEffect(row.id, split.firstScreen, expanded, split.more) {
        val needed = if (expanded) split.firstScreen + split.more else split.firstScreen
        onEnsureThumbs(needed)
    }
    val density = LocalDensity.current
    // Height of the content column, so the axis line spans the whole row.
    var contentHeightPx by remember { mutableIntStateOf(0) }
    // The alpha applies to the whole Box, so a skipped row dims its axis dot and line as well as
    // its text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MemoirAxisUi.pagePadding, vertical = 8.dp)
            .alpha(if (skipped) 0.55f else 1f),
    ) {
        // contentHeightPx starts at 0, so the first pass draws the axis at its minimum.
        // onSizeChanged on the content column then stores the measured height and the next pass
        // stretches the axis. For example, 300 px at density 2.0 becomes 150.dp.
        val contentHeight = with(density) { contentHeightPx.toDp() }
        // The minimum height, dotSize + 6.dp, equals the top spacer plus the dot, so the dot fits
        // before the content has been measured.
        Column(
            modifier = Modifier
                .width(MemoirAxisUi.axisWidth)
                .height(contentHeight.coerceAtLeast(MemoirAxisUi.dotSize + 6.dp)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .size(MemoirAxisUi.dotSize)
                    .background(SysaTraColors.primary, CircleShape)
                    .border(1.5.dp, SysaTraColors.surface, CircleShape),
            )
            // The last row draws no connector below its dot. Elsewhere, weight(1f) gives the line
            // whatever height is left after the spacer, the dot and its 4.dp top padding.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .width(MemoirAxisUi.lineWidth)
                        .weight(1f)
                        .background(SysaTraColors.border.copy(alpha = 0.7f)),
                )
            }
        }
        // Both columns sit in the same Box, so this start padding is what keeps the text clear of
        // the axis column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = MemoirAxisUi.axisWidth + MemoirAxisUi.contentGap)
                .onSizeChanged { contentHeightPx = it.height },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // combinedClickable is given an empty onClick. Only a long press does anything here,
            // and it opens the menu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(onLongClick = { menuOpen = true }, onClick = {}),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank title falls back to the "unplaced" label and switches to the secondary
                // colour.
                Text(
                    row.displayTitle.ifBlank { stringResource(R.string.memoir_timeline_unplaced) },
                    modifier = Modifier.weight(1f),
                    color = if (row.displayTitle.isBlank()) SysaTraColors.textSecondary
                        else SysaTraColors.textPrimary,
                    fontSize = MemoirAxisUi.titleSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (skipped) {
                    Text(
                        stringResource(R.string.memoir_timeline_export_skip_badge),
                        color = SysaTraColors.textTertiary,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
                // When the row has at least one video, the label carries both the photo and video
                // counts. Otherwise it shows the photo count only.
                val mediaLabel =
                    if (row.videoCount > 0) {
                        stringResource(
                            R.string.memoir_timeline_row_media,
                            row.photoCount,
                            row.videoCount,
                        )
                    } else {
                        stringResource(R.string.memoir_timeline_row_photos, row.photoCount)
                    }
                Text(
                    mediaLabel,
                    color = SysaTraColors.textTertiary,
                    fontSize = MemoirAxisUi.captionSize,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // The city line appears only when names exist, joined with "・".
            if (row.tripCityDisplayNames.isNotEmpty()) {
                Text(
                    row.tripCityDisplayNames.joinToString("・"),
                    color = SysaTraColors.textSecondary,
                    fontSize = MemoirAxisUi.captionSize,
                )
            }
            Text(
                row.dateText,
                color = SysaTraColors.textSecondary,
                fontSize = MemoirAxisUi.captionSize,
            )
            // The first item's label flips between include and skip according to skipped. Either
            // way it calls the same onToggleSkip.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (skipped) R.string.memoir_timeline_export_include
                                else R.string.memoir_timeline_export_skip,
                            ),
                        )
                    },
                    onClick = { menuOpen = false; onToggleSkip() },
                )
                // Editing the city is offered only for rows that have a cityKey.
                if (row.cityKey != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.memoir_timeline_edit_city)) },
                        onClick = { menuOpen = false; onEditCity() },
                    )
                }
            }
            // The expand flag is passed down as a value plus two setters, so it lives in this row
            // and resets with row.id.
            PhotoBlock(
                split = split,
                expanded = expanded,
                canExpand = canExpand,
                row = row,
                thumbs = thumbs,
                onExpand = { expanded = true },
                onCollapse = { expanded = false },
                onPin = onPin,
                onPeek = onPeek,
                onPeekEnd = onPeekEnd,
                onOpenPhoto = onOpenPhoto,
            )
        }
    }
}

/**
 * Chooses between the collapsed strip and the expanded layout. It also holds the state that turns
 * a candidate drag into a pin.
 */
@Composable
private fun PhotoBlock(
    split: MemoryTimelineFirstScreen.Split,
    expanded: Boolean,
    canExpand: Boolean,
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onPin: (String) -> Unit,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: (String) -> Unit,
) {
    // Holds the candidate currently being dragged after a long press, or null when none is. It
    // also dims that candidate's cell in CandidateRow.
    var draggingRef by remember { mutableStateOf<String?>(null) }
    // True while the last reported drag position lies inside firstScreenBounds. Drop-time pinning
    // reads this flag.
    var overFirstScreen by remember { mutableStateOf(false) }
    // Root-coordinate bounds of the expanded first-screen area, rewritten on each placement. They
    // stay null until that area has been placed, and while null no drag counts as over it.
    var firstScreenBounds by remember { mutableStateOf<Rect?>(null) }
    // Horizontal swipe on the collapsed strip expands the candidates.
    val expandSwipe = Modifier.pointerInput(canExpand, expanded) {
        if (!canExpand || expanded) return@pointerInput
        // lock and total are local to one run of this block. onDragStart resets both, and
        // onDragEnd resets only the lock.
        var lock = MemoryTimelineExpandGesture.AxisLock.Undecided
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = {
                total = 0f
                lock = MemoryTimelineExpandGesture.AxisLock.Undecided
            },
            onDragEnd = { lock = MemoryTimelineExpandGesture.AxisLock.Undecided },
        ) { _, dragAmount ->
            total += dragAmount
            // Only horizontal movement is fed in; the vertical total is passed as 0f. The helper
            // derives the new lock from the accumulated distance and the previous lock.
            lock = MemoryTimelineExpandGesture.axisLock(total, 0f, lock)
            // onExpand can fire on several events of one swipe. Setting expanded to true again
            // changes nothing, and the key change restarts this block, which then returns at once.
            if (MemoryTimelineExpandGesture.shouldExpand(total, lock)) onExpand()
        }
    }
    // The first-screen border is shown only while a candidate is dragged over it, as feedback for
    // a drop that will pin.
    val highlighted = draggingRef != null && overFirstScreen
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Measured with boundsInRoot, the same space as the offsets PhotoCell reports during a
        // drag. This modifier is attached only in the expanded layout.
        val firstScreenModifier = Modifier
            .onGloballyPositioned { firstScreenBounds = it.boundsInRoot() }
            .then(
                if (highlighted) {
                    Modifier.border(1.5.dp, SysaTraColors.primary, RoundedCornerShape(10.dp))
                } else {
                    Modifier
                },
            )
        // Expanded order: the first-screen area (photos or the empty hint), then the collapse
        // chrome, then the candidate pager.
        if (expanded) {
            if (split.firstScreen.isEmpty()) {
                // canExpand is forced to false because the row is already expanded, so no chevron
                // is drawn.
                EmptyFirstScreen(
                    canExpand = false,
                    onExpand = {},
                    modifier = firstScreenModifier,
                )
            } else {
                FirstScreenStrip(
                    refs = split.firstScreen,
                    row = row,
                    thumbs = thumbs,
                    showChevron = false,
                    onExpand = onExpand,
                    onPeek = onPeek,
                    onPeekEnd = onPeekEnd,
                    onOpenPhoto = onOpenPhoto,
                    modifier = firstScreenModifier,
                )
            }
            ExpandChrome(onCollapse)
            if (split.more.isNotEmpty()) {
                // Each move hit-tests the root offset against firstScreenBounds. The drop pins
                // only if the last move was inside, then clears both drag fields. Example: bounds
                // (16,400)-(360,480) and offset (100,450) are inside, so onPin(ref) runs.
                CandidatePager(
                    refs = split.more,
                    row = row,
                    thumbs = thumbs,
                    onPeek = onPeek,
                    onPeekEnd = onPeekEnd,
                    onOpenPhoto = onOpenPhoto,
                    draggingRef = draggingRef,
                    onDragStart = { draggingRef = it },
                    onDragMove = { offset ->
                        val bounds = firstScreenBounds
                        overFirstScreen = bounds != null && bounds.contains(offset)
                    },
                    // Dropping a candidate onto the first screen pins it.
                    onDragEnd = { ref ->
                        if (overFirstScreen) onPin(ref)
                        draggingRef = null
                        overFirstScreen = false
                    },
                )
            }
        } else if (split.firstScreen.isEmpty()) {
            // Collapsed with an empty first screen shows the hint, with a chevron when overflow
            // exists. The swipe detector is attached here too.
            EmptyFirstScreen(
                canExpand = canExpand,
                onExpand = onExpand,
                modifier = expandSwipe,
            )
        } else {
            // Collapsed strip. The chevron appears only when canExpand, and the swipe detector is
            // attached to the whole strip.
            FirstScreenStrip(
                refs = split.firstScreen,
                row = row,
                thumbs = thumbs,
                showChevron = canExpand,
                onExpand = onExpand,
                onPeek = onPeek,
                onPeekEnd = onPeekEnd,
                onOpenPhoto = onOpenPhoto,
                modifier = expandSwipe,
            )
        }
    }
}

/**
 * Fixed at thumbSide height, so the block keeps the height of a photo strip even with no photos.
 */
@Composable
private fun EmptyFirstScreen(canExpand: Boolean, onExpand: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(MemoirAxisUi.thumbSide),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.memoir_timeline_empty_first_screen),
            color = SysaTraColors.textTertiary,
            fontSize = MemoirAxisUi.captionSize,
            modifier = Modifier.weight(1f),
        )
        if (canExpand) {
            ExpandChevron(onExpand)
        }
    }
}

/**
 * Lays out first-screen photos in a single row, with an optional chevron after them.
 */
@Composable
private fun FirstScreenStrip(
    refs: List<String>,
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    showChevron: Boolean,
    onExpand: () -> Unit,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(MemoirAxisUi.thumbSide),
        horizontalArrangement = Arrangement.spacedBy(MemoirAxisUi.photoSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows at most four refs even when the list is longer. These cells are not draggable, so
        // a long press on a video or live photo peeks instead.
        refs.take(4).forEach { ref ->
            PhotoCell(
                ref = ref,
                row = row,
                thumbs = thumbs,
                draggable = false,
                onPeek = onPeek,
                onPeekEnd = onPeekEnd,
                onOpenPhoto = { onOpenPhoto(ref) },
                size = MemoirAxisUi.thumbSide,
            )
        }
        if (showChevron) {
            ExpandChevron(onExpand)
        }
    }
}

/**
 * Both the chevron button and the close button call onCollapse. Neither icon has a content
 * description.
 */
@Composable
private fun ExpandChrome(onCollapse: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            onClick = onCollapse,
            shape = RoundedCornerShape(8.dp),
            color = SysaTraColors.border.copy(alpha = 0.28f),
        ) {
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        Spacer(Modifier.weight(1f))
        Surface(
            onClick = onCollapse,
            shape = CircleShape,
            color = SysaTraColors.border.copy(alpha = 0.28f),
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
                modifier = Modifier.padding(6.dp).size(16.dp),
            )
        }
    }
}

/**
 * Fixed to expandHintWidth wide, and tapping it calls onExpand.
 */
@Composable
private fun ExpandChevron(onExpand: () -> Unit) {
    Icon(
        Icons.Outlined.ChevronLeft,
        contentDescription = stringResource(R.string.memoir_timeline_expand_more),
        tint = SysaTraColors.textTertiary,
        modifier = Modifier
            .width(MemoirAxisUi.expandHintWidth)
            .clickable(onClick = onExpand),
    )
}

/**
 * Lays out the overflow candidates as horizontally scrolling pages of one or two rows each, sized
 * from the screen width.
 */
@Composable
private fun CandidatePager(
    refs: List<String>,
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    draggingRef: String?,
    onDragStart: (String) -> Unit,
    onDragMove: (Offset) -> Unit,
    onDragEnd: (String) -> Unit,
) {
    // Metrics depend only on the screen width in dp, so a change in width recomputes both the
    // metrics and the pages.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val metrics = remember(screenWidthDp) {
        MemoryTimelineCandidateLayout.metricsForScreen(screenWidthDp)
    }
    // Splits refs into pages, each with a top row and an optional bottom row, based on
    // columnsPerRow.
    val pages = remember(refs, metrics.columnsPerRow) {
        MemoryTimelineCandidatePages.pages(refs, metrics.columnsPerRow)
    }
    // With no pages, nothing is drawn.
    if (pages.isEmpty()) return
    // Pager height is chosen from the total count, not per page. With columnsPerRow 4, five refs
    // give every page 2 × side + photoSpacing, even a last page with an empty bottom row. Four
    // refs give one side.
    val side = metrics.thumbSide.dp
    // Two rows of cells when the candidates don't fit into one.
    val pagerHeight = if (refs.size > metrics.columnsPerRow) side * 2 + MemoirAxisUi.photoSpacing else side
    // The gap count is columnsPerRow − 1, clamped at 0, so zero columns cannot yield a negative
    // width. With 4 columns of 72.dp and 4.dp spacing, pageWidth is 288 + 12 = 300.dp.
    val gapWidth = MemoirAxisUi.photoSpacing * (metrics.columnsPerRow - 1).coerceAtLeast(0)
    val pageWidth = side * metrics.columnsPerRow + gapWidth
    // Pages sit side by side, 12.dp apart, inside one horizontal scroll. Each page column has the
    // fixed pageWidth.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(pagerHeight)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        pages.forEach { page ->
            Column(
                verticalArrangement = Arrangement.spacedBy(MemoirAxisUi.photoSpacing),
                modifier = Modifier.width(pageWidth),
            ) {
                CandidateRow(
                    refs = page.top,
                    side = side,
                    row = row,
                    thumbs = thumbs,
                    onPeek = onPeek,
                    onPeekEnd = onPeekEnd,
                    onOpenPhoto = onOpenPhoto,
                    draggingRef = draggingRef,
                    onDragStart = onDragStart,
                    onDragMove = onDragMove,
                    onDragEnd = onDragEnd,
                )
                // The second row is drawn only if the page has bottom refs.
                if (page.bottom.isNotEmpty()) {
                    CandidateRow(
                        refs = page.bottom,
                        side = side,
                        row = row,
                        thumbs = thumbs,
                        onPeek = onPeek,
                        onPeekEnd = onPeekEnd,
                        onOpenPhoto = onOpenPhoto,
                        draggingRef = draggingRef,
                        onDragStart = onDragStart,
                        onDragMove = onDragMove,
                        onDragEnd = onDragEnd,
                    )
                }
            }
        }
    }
}

/**
 * Binds each ref into the cell's open and drag callbacks. It dims the cell whose ref matches
 * draggingRef.
 */
@Composable
private fun CandidateRow(
    refs: List<String>,
    side: Dp,
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    draggingRef: String?,
    onDragStart: (String) -> Unit,
    onDragMove: (Offset) -> Unit,
    onDragEnd: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(MemoirAxisUi.photoSpacing)) {
        refs.forEach { ref ->
            PhotoCell(
                ref = ref,
                row = row,
                thumbs = thumbs,
                draggable = true,
                dimmed = draggingRef == ref,
                onPeek = onPeek,
                onPeekEnd = onPeekEnd,
                onOpenPhoto = { onOpenPhoto(ref) },
                onDragStart = { onDragStart(ref) },
                onDragMove = onDragMove,
                onDragEnd = { onDragEnd(ref) },
                size = side,
            )
        }
    }
}

/**
 * Turns pointer input on one thumbnail into a tap-to-open, a long-press drag, or a long-press
 * peek.
 */
@Composable
private fun PhotoCell(
    ref: String,
    row: MemoryTimelineAxisRow,
    thumbs: Map<String, MemoirThumbProjection>,
    draggable: Boolean,
    dimmed: Boolean = false,
    onPeek: (String, Boolean, Int, Int) -> Unit,
    onPeekEnd: () -> Unit,
    onOpenPhoto: () -> Unit,
    onDragStart: (() -> Unit)? = null,
    onDragMove: ((Offset) -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
    size: Dp,
) {
    // thumb is null when the map has no entry for this ref. The null is passed through to
    // MemoirThumb as is.
    val thumb = thumbs[ref]
    val media = row.media(ref)
    // A cell counts as video if the row's media says so, or if the helper classifies the thumb's
    // raw kind, duration and live flag. Duration defaults to 0L when thumb is absent.
    val isVideo = media?.isVideo == true ||
        MemoirMediaKind.isVideo(thumb?.contentKindRaw, thumb?.durationMs ?: 0L, thumb?.isLivePhoto == true)
    // The live flag is taken from either source and passed to the helper together with isVideo.
    val isLive = MemoirMediaKind.isLivePhoto(
        media?.isLivePhoto == true || thumb?.isLivePhoto == true,
        isVideo,
    )
    // Peeking needs a thumbnail, because its uri is what onPeek receives.
    val peekable = (isVideo || isLive) && thumb != null
    // Updated on every placement. The gesture loop reads it to convert local pointer positions and
    // bounds to root coordinates.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Box(
        modifier = Modifier
            .alpha(if (dimmed) 0.45f else 1f)
            .onGloballyPositioned { coords = it }
            .pointerInput(ref, peekable, draggable, thumb?.uri) {
                // The pointerInput keys restart this loop when the ref, peekability, draggability
                // or thumbnail uri changes, so the values it closes over stay current.
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start here even if another handler
                    // has already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Returns null if the pointer lifts or the gesture is cancelled before the
                    // long-press timeout.
                    val longPress = awaitLongPressOrCancellation(down.id)
                    if (longPress == null) {
                        // Only a lift of the same pointer counts as a tap and opens the photo. A
                        // cancellation ends the gesture with no action.
                        if (currentEvent.changes.any { it.id == down.id && it.changedToUp() }) onOpenPhoto()
                        return@awaitEachGesture
                    }
                    when {
                        // draggable is checked first, so candidate cells never peek. A long press
                        // on a first-screen cell that is neither video nor live does nothing.
                        draggable -> {
                            onDragStart?.invoke()
                            // Each move adds the cell's root origin to the local pointer position,
                            // giving root coordinates that match firstScreenBounds. Consuming the
                            // change keeps the enclosing horizontal scroll from moving.
                            drag(longPress.id) { change ->
                                val origin = coords?.localToRoot(Offset.Zero) ?: Offset.Zero
                                onDragMove?.invoke(origin + change.position)
                                change.consume()
                            }
                            // Runs once the drag loop ends, whether by lift or cancellation, so
                            // PhotoBlock always clears its drag state.
                            onDragEnd?.invoke()
                        }
                        peekable -> {
                            val uri = thumb?.uri ?: return@awaitEachGesture
                            // The cell's centre is reported in root pixels, or 0 if not yet
                            // placed. For example, bounds (20,300)-(92,372) give (56,336).
                            val bounds = coords?.boundsInRoot()
                            onPeek(
                                uri,
                                isLive,
                                bounds?.center?.x?.toInt() ?: 0,
                                bounds?.center?.y?.toInt() ?: 0,
                            )
                            // The peek lasts until the pointer lifts or the gesture is cancelled.
                            // onPeekEnd follows in either case.
                            waitForUpOrCancellation()
                            onPeekEnd()
                        }
                    }
                }
            },
    ) {
        // Draws the thumbnail at the given size and corner radius. Both thumb and media may be
        // null here.
        MemoirThumb(thumb, media, size, MemoirAxisUi.thumbCorner)
    }
}
