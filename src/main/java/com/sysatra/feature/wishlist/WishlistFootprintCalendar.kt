/*
 * Renders an inline date picker whose state is the month currently shown and whether the month
 * picker replaces the day grid. The title row, the two step buttons and the grid below all read
 * and write that shared state. The date grids get their cells and labels from the domain helpers,
 * and a day tap is turned into start-of-day epoch millis in the system zone before it is reported
 * to the caller. Bound checks on the visible month keep the chevrons within the calendar's min and
 * max.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.wishlistFootprintCalendarHeading
import com.sysatra.feature.wishlist.domain.WishlistFootprintCalendarMax
import com.sysatra.feature.wishlist.domain.WishlistFootprintCalendarMin
import com.sysatra.feature.wishlist.domain.wishlistFootprintMonthCells
import com.sysatra.feature.wishlist.domain.wishlistFootprintMonthLabel
import com.sysatra.feature.wishlist.domain.wishlistFootprintWeekdayLabels
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Inline calendar for picking the footprint date. The title toggles between a day grid and a
 * month picker; the chevrons step by month (or by year in the month picker) and are disabled at the
 * [WishlistFootprintCalendarMin]/[WishlistFootprintCalendarMax] bounds. Picking a day other than the
 * one in [epochMillis] reports its start-of-day epoch millis through [onPick].
 */
@Composable
fun WishlistFootprintCalendar(epochMillis: Long, onPick: (Long) -> Unit) {
    // Zone and locale are read on every recomposition, so a device setting change shows up the
    // next time this function recomposes.
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    // The passed millis are converted in the system zone, so the highlighted day is the local
    // calendar day of that instant, not the UTC one.
    val selectedDate = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    // Keyed only on the zone, so the "today" highlight keeps the date from when it was first
    // remembered until the zone changes or this leaves composition.
    val today = remember(zone) { LocalDate.now(zone) }
    // Keyed on the selected date, so after the caller reports a new pick back through epochMillis,
    // the view jumps to that date's month and drops any month the user had browsed to.
    var visibleMonth by remember(selectedDate) { mutableStateOf(YearMonth.from(selectedDate)) }
    // Not keyed, so the picker mode survives changes to the selected date.
    var showMonths by remember { mutableStateOf(false) }
    // The first day of the week comes from the locale, for example SUNDAY for Locale.US. It orders
    // both the weekday header and the cell layout.
    val firstDayOfWeek = remember(locale) { WeekFields.of(locale).firstDayOfWeek }
    // In the month picker the chevrons move by year, so only the year is compared with the bound.
    // In the day grid the whole YearMonth is compared.
    val canGoBack = if (showMonths) {
        visibleMonth.year > WishlistFootprintCalendarMin.year
    } else {
        visibleMonth > WishlistFootprintCalendarMin
    }
    val canGoForward = if (showMonths) {
        visibleMonth.year < WishlistFootprintCalendarMax.year
    } else {
        visibleMonth < WishlistFootprintCalendarMax
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Title that toggles the month picker, followed by the step chevrons.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the space left over by the two fixed-size step buttons. The
            // whole pill, clipped to a circle so the ripple matches, toggles the picker.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .clickable { showMonths = !showMonths }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = wishlistFootprintCalendarHeading(visibleMonth, showMonths, locale),
                    color = SysaTraColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // The content description names the view a tap will switch to. It names days while
                // the month picker is open and months otherwise, and the arrow turns 180° to
                // match.
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = stringResource(
                        if (showMonths) R.string.wishlist_footprint_calendar_days
                        else R.string.wishlist_footprint_calendar_months
                    ),
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .size(20.dp)
                        .rotate(if (showMonths) 180f else 0f),
                    tint = SysaTraColors.textSecondary
                )
            }
            // A year step back can land before the minimum inside its year. For example, June one
            // year after the minimum's year, when the minimum is in September, would become June
            // of the minimum's year and is clamped up to the minimum. A month step needs no clamp
            // because the button is only enabled while visibleMonth is above the minimum.
            WishlistFootprintCalendarStep(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                enabled = canGoBack,
                contentDescription = stringResource(
                    if (showMonths) R.string.wishlist_footprint_calendar_previous_year
                    else R.string.wishlist_footprint_calendar_previous
                ),
                onClick = {
                    visibleMonth = if (showMonths) visibleMonth.plusYears(-1).coerceAtLeast(WishlistFootprintCalendarMin)
                    else visibleMonth.minusMonths(1)
                }
            )
            // Mirrors the back step: a year step forward is clamped down to the maximum, and a
            // month step relies on canGoForward being false once visibleMonth reaches the maximum.
            WishlistFootprintCalendarStep(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                enabled = canGoForward,
                contentDescription = stringResource(
                    if (showMonths) R.string.wishlist_footprint_calendar_next_year
                    else R.string.wishlist_footprint_calendar_next
                ),
                onClick = {
                    visibleMonth = if (showMonths) visibleMonth.plusYears(1).coerceAtMost(WishlistFootprintCalendarMax)
                    else visibleMonth.plusMonths(1)
                }
            )
        }

        if (showMonths) {
            // Picking a month keeps the visible year and returns to the day grid in the same step.
            WishlistFootprintMonthGrid(
                year = visibleMonth.year,
                month = visibleMonth.monthValue,
                locale = locale,
                onMonthPick = { selectedMonth ->
                    visibleMonth = YearMonth.of(visibleMonth.year, selectedMonth)
                    showMonths = false
                }
            )
        } else {
            WishlistFootprintDayGrid(
                month = visibleMonth,
                week = firstDayOfWeek,
                locale = locale,
                selectedDate = selectedDate,
                today = today,
                onDayPick = { day ->
                    val millis = day.atStartOfDay(zone).toInstant().toEpochMilli()
                    if (day != selectedDate) onPick(millis)
                }
            )
        }
    }
}

/**
 * A fixed 40 dp round button used for both chevrons. The enabled flag is passed through to
 * IconButton, which then ignores clicks.
 */
@Composable
private fun WishlistFootprintCalendarStep(
    icon: ImageVector,
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp),
        enabled = enabled
    ) {
        // Because an explicit tint is given, the disabled look has to be applied here by dropping
        // alpha to 0.38 when the button is disabled.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = SysaTraColors.textSecondary.copy(alpha = if (enabled) 1f else 0.38f)
        )
    }
}

@Composable
private fun WishlistFootprintDayGrid(
    month: YearMonth,
    week: DayOfWeek,
    locale: Locale,
    selectedDate: LocalDate,
    today: LocalDate,
    onDayPick: (LocalDate) -> Unit
) {
    // The weekday headers and the cells are both built from the same first day of the week, so
    // each label sits above its column.
    val weekdays = wishlistFootprintWeekdayLabels(week, locale)
    // The cells are split into rows of seven. Null entries are placeholders before or after the
    // month's days.
    val rows = wishlistFootprintMonthCells(month, week).chunked(7)

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            weekdays.forEach { label ->
                Text(
                    modifier = Modifier.weight(1f),
                    text = label,
                    color = SysaTraColors.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEach { date ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // A null cell still fills its weighted Box, which keeps the following days
                        // in their weekday columns.
                        if (date != null) {
                            val isSelected = date == selectedDate
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(if (isSelected) SysaTraColors.primary else Color.Transparent)
                                    .clickable { onDayPick(date) },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = date.dayOfMonth.toString(),
                                    color = when {
                                        // Selection wins over today: if today is the selected date
                                        // it is drawn white on the primary circle rather than in
                                        // the primary color.
                                        isSelected -> Color.White
                                        date == today -> SysaTraColors.primary
                                        else -> SysaTraColors.textPrimary
                                    },
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the twelve months of one year as a grid. The highlighted month is the visible month, which
 * can differ from the selected date's month.
 */
@Composable
private fun WishlistFootprintMonthGrid(
    year: Int,
    month: Int,
    locale: Locale,
    onMonthPick: (Int) -> Unit
) {
    // (1..12).chunked(3) yields [1,2,3], [4,5,6], [7,8,9] and [10,11,12], so the grid has four
    // rows of three.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        (1..12).chunked(3).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The month is matched by number only, since the year is the same for the whole
                // grid.
                row.forEach { moy ->
                    val selected = moy == month
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // Clip, background and clickable come before the padding, so the highlight
                        // and the ripple cover the padded pill and not just the text.
                        Text(
                            text = wishlistFootprintMonthLabel(year, moy, locale),
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (selected) SysaTraColors.primary else Color.Transparent)
                                .clickable { onMonthPick(moy) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (selected) Color.White else SysaTraColors.textPrimary,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
