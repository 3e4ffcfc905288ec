/*
 * Computes the values the event-album create form shows and saves: a default collection window,
 * the interval text offered as the suggested title, the date-picker row text, and the chosen
 * window with seconds cleared. Each function works on a clone of the Calendar it is given, so the
 * caller's calendar is never changed. That calendar's time zone decides which day, month and year
 * a Date falls on. defaultWindowEndDate builds on defaultWindowStartDate, and suggestedTitle,
 * intervalText and pickerRowText all pass through the private formatDate, which turns a DateStyle
 * into a java.time localized format.
 */
package com.sysatra.feature.albums

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 事件相册创建表单的纯计算 helper：默认窗口、区间文案、选择器行文案与窗口规范化。
 *
 * 抽到 helper，方便 Android / JVM 单测断言默认窗口 / 标题算法，不用进 Compose runtime。
 */
internal object EventAlbumCreateForm {

    /**
     * Hour of day, in the passed calendar's zone, at which the default window starts.
     */
    const val DEFAULT_WINDOW_HOUR: Int = 12
    const val DEFAULT_WINDOW_DAYS: Int = 3

    /** 相册类型字面量。 */
    const val ALBUM_TYPE: String = "event"

    /**
     * 默认窗口：起点 = 今天 [DEFAULT_WINDOW_HOUR]（默认 12）点；终点 = 起点 +
     * [DEFAULT_WINDOW_DAYS] 天。
     */
    fun defaultWindowStartDate(now: Date = Date(), calendar: Calendar = Calendar.getInstance()): Date {
        val cal = calendar.clone() as Calendar
        cal.time = now
        cal.set(Calendar.HOUR_OF_DAY, 0)
        // Clearing minute, second and millisecond puts the start at exactly 12:00:00.000. A now of
        // 09:41 and a now of 18:30 on the same day both give 12:00 that day, so the start can lie
        // before now.
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, DEFAULT_WINDOW_HOUR)
        return cal.time
    }

    fun defaultWindowEndDate(now: Date = Date(), calendar: Calendar = Calendar.getInstance()): Date {
        val cal = calendar.clone() as Calendar
        // The start is recomputed from the same now and calendar, and DAY_OF_MONTH addition rolls
        // into the next month, so 30 January 12:00 becomes 2 February 12:00.
        cal.time = defaultWindowStartDate(now, calendar)
        cal.add(Calendar.DAY_OF_MONTH, DEFAULT_WINDOW_DAYS)
        return cal.time
    }

    /**
     * 默认 title：直接给区间文案，省一次输入。
     */
    fun suggestedTitle(
        windowStart: Date,
        windowEnd: Date,
        calendar: Calendar = Calendar.getInstance(),
        locale: Locale = Locale.getDefault(),
        includesTime: Boolean = false,
    ): String = intervalText(windowStart, windowEnd, calendar, locale, includesTime)

    /**
     * "起点 – 终点" 形式的区间文案，时区取自 [calendar]：
     * - 同年同月：起点用 MonthDay，终点用 Day；
     * - 同年跨月：两端都用 MonthDay；
     * - 跨年：两端都用 YearMonthDay。
     *
     * [includesTime] 为 `true` 时两端都附带短格式时分。
     */
    fun intervalText(
        windowStart: Date,
        windowEnd: Date,
        calendar: Calendar = Calendar.getInstance(),
        locale: Locale = Locale.getDefault(),
        includesTime: Boolean = false,
    ): String {
        val startCalendar = calendar.clone() as Calendar
        val endCalendar = calendar.clone() as Calendar
        startCalendar.time = windowStart
        endCalendar.time = windowEnd
        val startYear = startCalendar.get(Calendar.YEAR)
        val startMonth = startCalendar.get(Calendar.MONTH)

        val endYear = endCalendar.get(Calendar.YEAR)
        val endMonth = endCalendar.get(Calendar.MONTH)

        val startStyle: DateStyle
        val endStyle: DateStyle
        when {
            // Year is compared along with month because equal months in different years must take
            // the cross-year branch. For example, 3–6 May gives MonthDay and Day, 30 April–2 May
            // gives MonthDay for both ends, and 30 December–2 January gives YearMonthDay for both.
            startYear == endYear && startMonth == endMonth -> {
                startStyle = DateStyle.MonthDay
                endStyle = DateStyle.Day
            }
            startYear == endYear -> {
                startStyle = DateStyle.MonthDay
                endStyle = DateStyle.MonthDay
            }
            else -> {
                startStyle = DateStyle.YearMonthDay
                endStyle = DateStyle.YearMonthDay
            }
        }

        val timeZone = calendar.timeZone
        val startText = formatDate(windowStart, startStyle, locale, timeZone, includesTime)
        val endText = formatDate(windowEnd, endStyle, locale, timeZone, includesTime)
        return "$startText – $endText"
    }

    /**
     * 日期选择器行预览用，始终带时分，时区取自 [calendar]。
     */
    fun pickerRowText(
        value: Date,
        locale: Locale = Locale.getDefault(),
        calendar: Calendar = Calendar.getInstance(),
    ): String = formatDate(
        date = value,
        style = DateStyle.YearMonthDay,
        locale = locale,
        timeZone = calendar.timeZone,
        includesTime = true,
    )

    /**
     * Keeps hour and minute as given and does not reorder the pair; for example, 14:05:37.250
     * becomes 14:05:00.000 in the calendar's zone.
     */
    fun collectWindow(
        start: Date,
        end: Date,
        calendar: Calendar = Calendar.getInstance(),
    ): Pair<Date, Date> {
        // 时间由用户决定，这里只清掉秒 / 毫秒。
        return zeroSeconds(start, calendar) to zeroSeconds(end, calendar)
    }

    private fun zeroSeconds(date: Date, calendar: Calendar): Date {
        val cal = calendar.clone() as Calendar
        cal.time = date
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }

    private enum class DateStyle { Day, MonthDay, YearMonthDay }

    /**
     * 按 locale 本地化格式化日期：Day → [FormatStyle.SHORT]，MonthDay → [FormatStyle.MEDIUM]，
     * YearMonthDay → [FormatStyle.LONG]；[includesTime] 为 `true` 时附带 [FormatStyle.SHORT] 时间。
     */
    private fun formatDate(
        date: Date,
        style: DateStyle,
        locale: Locale,
        timeZone: TimeZone,
        includesTime: Boolean,
    ): String {
        // A localized date style needs calendar date fields that a bare Instant lacks, so the Date
        // is first placed in the calendar's zone.
        val zoned = date.toInstant().atZone(timeZone.toZoneId())
        val dateStyle = when (style) {
            DateStyle.Day -> FormatStyle.SHORT
            DateStyle.MonthDay -> FormatStyle.MEDIUM
            DateStyle.YearMonthDay -> FormatStyle.LONG
        }
        // The time part is always SHORT, hours and minutes, whatever the date style.
        val baseFormatter = if (includesTime) {
            DateTimeFormatter.ofLocalizedDateTime(dateStyle, FormatStyle.SHORT)
        } else {
            DateTimeFormatter.ofLocalizedDate(dateStyle)
        }
        return baseFormatter
            .withLocale(locale)
            .format(zoned)
    }

}
