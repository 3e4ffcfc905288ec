/*
 * Draws a year rail along the right edge of the timeline and turns drags on it into seeks. A
 * remembered TimeScrubberController holds the scrubber phase, the preview year and the hovered
 * month. Its fields are read directly, so every change has to be followed by a bump of an integer
 * revision to redraw the scrubber. The gesture handler is started once per rail width and reads
 * the newest catalog, selection and callback through updated-state holders. While a touch lasts,
 * an effect ticks the controller about every 40 ms. Month cells report their bounds to a shared
 * ScrubberPointerSpace so that gestures can hit-test them.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.util.Calendar

@Composable
internal fun TimelineTimeScrubber(
    catalog: TimeScrubberCatalog,
    selectedMillis: Long?,
    revealed: Boolean,
    narrow: Boolean,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions; the same instance is handed to the gesture handler below, so the
    // UI and the gesture code share one state.
    val controller = remember { TimeScrubberController() }
    // Bumped after every controller change so the scrubber recomposes.
    val revisionState = remember { mutableIntStateOf(0) }
    // Delegates to revisionState, the same state object passed to the gesture handler, so writes
    // here and writes from gestures trigger the same recompositions.
    var revision by revisionState
    val context = LocalContext.current
    val density = LocalDensity.current
    // The chip, panel and guide sit 8.dp plus this width from the right edge: 24.dp on narrow
    // layouts and 68.dp otherwise.
    val railWidth = if (narrow) 16.dp else 60.dp

    // These holders let the pointerInput block, which restarts only when railWidth changes, read
    // current values without cancelling an ongoing gesture.
    val latestCatalog = rememberUpdatedState(catalog)
    val latestSelected = rememberUpdatedState(selectedMillis)
    val latestRevealed = rememberUpdatedState(revealed)
    val latestSeek = rememberUpdatedState(onSeek)
    // With no selection the gesture code gets 0L as the viewport time.
    val latestViewport = rememberUpdatedState(selectedMillis ?: 0L)
    val pointerSpace = remember { ScrubberPointerSpace() }

    // Runs again when the reveal flag or catalog emptiness changes; with an empty catalog the
    // controller is neither revealed nor concealed.
    LaunchedEffect(revealed, catalog.isEmpty) {
        if (catalog.isEmpty) return@LaunchedEffect
        if (revealed) controller.revealTrack() else controller.concealIfIdle()
        revision++
    }
    val phase = controller.phase
    // Keyed on the boolean, so the guide is marked seen once on each transition into an engaged
    // phase.
    LaunchedEffect(phase.isEngaged) {
        if (phase.isEngaged) TimeScrubberGuideStore.markSeen(context)
    }
    // Acts as a timer loop: each tick bumps revision, which relaunches this effect, giving about
    // 25 ticks per second while touching. Any other revision bump cancels the pending delay and
    // restarts the wait. The loop ends when isTouching turns false.
    LaunchedEffect(revision) {
        if (controller.isTouching) {
            delay(40L)
            controller.tick(System.currentTimeMillis())
            revision++
        }
    }
    // Returns before any layout, so nothing is drawn and no gesture zone exists while the catalog
    // is empty or the track is hidden.
    if (catalog.isEmpty || !phase.showsTrack) return

    // Null when nothing is selected, which then matches no catalog year.
    val selectedYearIndex = selectedMillis?.let(::yearOf)
    // While presenting, the controller's preview ordinal is clamped into the catalog range.
    // Otherwise the selected year is looked up, and a miss (-1) falls back to index 0; for
    // example, a selection in a year absent from the catalog highlights the first year.
    val activeYearIndex = if (phase.isPresenting) {
        controller.previewOrdinal.coerceIn(0, catalog.years.lastIndex)
    } else {
        catalog.years.indexOfFirst { it.year == selectedYearIndex }.coerceAtLeast(0)
    }
    val activeYear = catalog.years[activeYearIndex]
    // Only the active year's months are fetched; they feed the month panel.
    val monthSummaries = catalog.months(activeYear.year)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val heightDp = maxHeight
        val trackHeightPx = with(density) { heightDp.toPx() }
        // Turns the height back into a dp number for TimeScrubberRailLayout.centerY; its result is
        // multiplied by density again below to get pixels.
        val trackHeightDp = trackHeightPx / density.density

        // One tick per year along the right edge.
        if (phase.showsTrack) {
            catalog.years.forEachIndexed { index, _ ->
                val centerPx = TimeScrubberRailLayout.centerY(index, catalog.years.size, trackHeightDp) * density.density
                val isActive = index == activeYearIndex
                // The active year's tick grows from 4.dp to 5.dp while presenting; all other years
                // use 3.dp.
                val tickHeight = when {
                    isActive && phase.isPresenting -> 5.dp
                    isActive -> 4.dp
                    else -> 3.dp
                }
                // The top padding is the center minus half the tick height, so the tick is
                // centered on its year. Example: center 100px, 4.dp tick at density 2 (8px) gives
                // 96px, which is 48.dp.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            top = with(density) { (centerPx - tickHeight.toPx() / 2f).toDp() },
                            end = 8.dp,
                        )
                        .size(width = 11.dp, height = tickHeight)
                        .background(
                            color = if (isActive) SysaTraColors.textPrimary else SysaTraColors.textSecondary.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(99.dp),
                        ),
                )
            }
        }

        // The chip and panel put their top edge, not their middle, at the active year's tick.
        val activeCenterDp = with(density) {
            (TimeScrubberRailLayout.centerY(activeYearIndex, catalog.years.size, trackHeightDp) * density.density).toDp()
        }
        // Only Pressing and Preview show the chip; Pressing picks the press hint string and
        // Preview the preview hint.
        if (phase == TimeScrubberPhase.Pressing || phase == TimeScrubberPhase.Preview) {
            YearChip(
                year = activeYear.year,
                count = activeYear.count,
                pressing = phase == TimeScrubberPhase.Pressing,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = activeCenterDp, end = 8.dp + railWidth),
            )
        }
        if (phase == TimeScrubberPhase.Months) {
            // Clears the recorded cell bounds when the year changes or the panel leaves, so the
            // new cells re-register and old rectangles stop matching touches.
            DisposableEffect(activeYear.year) {
                onDispose { pointerSpace.clear() }
            }
            MonthPanel(
                year = activeYear.year,
                months = monthSummaries,
                hoveredMonth = controller.hoveredMonth,
                onMonthPositioned = pointerSpace::placeCell,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = activeCenterDp, end = 8.dp + railWidth),
            )
        }
        // Whether the guide appears is decided by TimeScrubberGuideStore from the context and the
        // current phase.
        if (TimeScrubberGuideStore.shouldShow(context, phase)) {
            Text(
                text = stringResource(R.string.timeline_time_scrubber_guide),
                color = SysaTraColors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 8.dp + railWidth)
                    .width(210.dp)
                    .background(SysaTraColors.surface, RoundedCornerShape(SysaTraRadius.md.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // This box is the only touch target. placeZone records its coordinates for the gesture
        // code, and changing railWidth restarts the gesture handler with the new width.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(railWidth)
                .fillMaxHeight()
                .onGloballyPositioned(pointerSpace::placeZone)
                .pointerInput(railWidth) {
                    timeScrubberGestures(
                        density = density,
                        controller = controller,
                        hitSpace = pointerSpace,
                        latestCatalog = latestCatalog,
                        revision = revisionState,
                        latestRevealed = latestRevealed,
                        latestViewport = latestViewport,
                        latestOnSeek = latestSeek,
                    )
                },
        )
    }
}

/**
 * Uses the default time zone, so a moment near New Year can fall in different years on different
 * devices.
 */
private fun yearOf(millis: Long): Int {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = millis
    return calendar.get(Calendar.YEAR)
}

@Composable
private fun YearChip(
    year: Int,
    count: Int,
    pressing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Formats with the default locale's grouping, such as 12345 becoming "12,345" in a US locale.
    val formattedCount = NumberFormat.getIntegerInstance().format(count)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        shadowElevation = 4.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                stringResource(R.string.timeline_time_scrubber_year, year),
                color = SysaTraColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(
                    if (pressing) R.string.timeline_time_scrubber_press_hint
                    else R.string.timeline_time_scrubber_preview_hint,
                ),
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(
                stringResource(R.string.timeline_time_scrubber_count, formattedCount),
                color = SysaTraColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun MonthPanel(
    year: Int,
    months: List<TimeScrubberMonth>,
    hoveredMonth: Int?,
    onMonthPositioned: (Int, LayoutCoordinates) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.timeline_time_scrubber_year, year),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.timeline_time_scrubber_panel_hint),
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
            )
            // Lays out months in rows of three. The flat index row * 3 + column restores each
            // month's position in the list; for example, row 2 column 1 is index 7. That index is
            // the key passed to placeCell and compared with hoveredMonth.
            months.chunked(3).forEachIndexed { rowIndex, rowMonths ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    rowMonths.forEachIndexed { columnIndex, month ->
                        val index = rowIndex * 3 + columnIndex
                        // Months with no items show the empty label instead of the month and its
                        // count.
                        val label = if (month.count == 0) {
                            stringResource(R.string.timeline_time_scrubber_month_empty)
                        } else {
                            stringResource(R.string.timeline_time_scrubber_month, month.month, month.count)
                        }
                        // The position callback comes before background and padding, so the
                        // reported bounds include the padded cell area that touches are tested
                        // against.
                        Text(
                            label,
                            color = if (month.isSelectable) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .onGloballyPositioned { onMonthPositioned(index, it) }
                                .background(
                                    color = if (hoveredMonth == index && month.isSelectable) {
                                        // The highlight shows only when a month is both hovered
                                        // and selectable; a hovered but unselectable month keeps
                                        // the plain background.
                                        SysaTraColors.primary.copy(alpha = 0.16f)
                                    } else {
                                        SysaTraColors.background
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}
