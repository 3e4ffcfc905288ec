/*
 * Pure date math for date jumps in the default time zone. It covers day starts, half-open month
 * ranges and whole-day distances. It also converts between local day starts and UTC midnights, so
 * callers can move dates between UTC-based values and local days.
 */
package com.sysatra.feature.timeline

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** 日历纯逻辑（本地时区）。 */
object TimelineDateJumpCalendar {

    /**
     * Keeps the calendar date of millis and zeroes the time of day, giving local midnight.
     */
    fun startOfDay(millis: Long, locale: Locale = Locale.getDefault()): Long {
        return Calendar.getInstance(locale).apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    fun monthRange(containingMillis: Long, locale: Locale = Locale.getDefault()): LongRange {
        val cal = Calendar.getInstance(locale).apply {
            timeInMillis = containingMillis
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val start = cal.timeInMillis
        // The end is the first instant of the next month, excluded by until; any March time gives
        // March 1 00:00 until April 1 00:00.
        cal.add(Calendar.MONTH, 1)
        val end = cal.timeInMillis
        return start until end
    }

    fun isInMonth(dayMillis: Long, monthContainingMillis: Long, locale: Locale = Locale.getDefault()): Boolean {
        val range = monthRange(monthContainingMillis, locale)
        return dayMillis in range
    }

    fun daysBetweenAbs(aMillis: Long, bMillis: Long, locale: Locale = Locale.getDefault()): Int {
        // 按本地日历日映射到 UTC 零点后相减，跨年与夏令时均按整天计
        val a = localStartOfDayToUtcMidnight(aMillis, locale)
        val b = localStartOfDayToUtcMidnight(bMillis, locale)
        // Both values are exact UTC midnights, so the difference divides evenly; local March 1 and
        // March 4 give 3 either way round, even across a daylight saving change.
        val days = ((a - b) / 86_400_000L).toInt()
        return kotlin.math.abs(days)
    }

    /** 目标月是否有照片。 */
    fun hasPhotosInMonth(
        targetDateMillis: Long,
        photos: List<TimelinePhoto>,
        locale: Locale = Locale.getDefault(),
    ): Boolean {
        val range = monthRange(targetDateMillis, locale)
        // True as soon as any photo's timestamp falls inside the month range; false for an empty
        // list.
        return photos.any { it.dateTakenMillis in range }
    }

    /**
     * Reads year, month and day in UTC and rebuilds that date at local midnight, the inverse of
     * localStartOfDayToUtcMidnight.
     */
    fun utcMidnightToLocalStartOfDay(utcMillis: Long, locale: Locale = Locale.getDefault()): Long {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
        return Calendar.getInstance(locale).apply {
            set(
                utc.get(Calendar.YEAR),
                utc.get(Calendar.MONTH),
                utc.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0,
            )
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    fun localStartOfDayToUtcMidnight(localMillis: Long, locale: Locale = Locale.getDefault()): Long {
        val local = Calendar.getInstance(locale).apply { timeInMillis = localMillis }
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            set(
                local.get(Calendar.YEAR),
                local.get(Calendar.MONTH),
                local.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0,
            )
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Reads the year from the current time.
     */
    fun currentYear(locale: Locale = Locale.getDefault()): Int =
        Calendar.getInstance(locale).get(Calendar.YEAR)
}
