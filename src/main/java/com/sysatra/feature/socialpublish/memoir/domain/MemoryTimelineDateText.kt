/*
 * Formats a start and end time in milliseconds as localized range text using ICU best-fit
 * patterns, leaving out the parts the end shares with the start. Both instants are read through
 * one Calendar built for the given zone and locale, so the day, month and year comparisons follow
 * that zone.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import android.icu.text.DateTimePatternGenerator
import android.icu.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MemoryTimelineDateText {
    fun range(
        startMillis: Long,
        endMillis: Long,
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val calendar = Calendar.getInstance(timeZone, locale)

        // Two instants on the same calendar day collapse to a single full date with no separator.
        if (isSameDay(startMillis, endMillis, calendar)) {
            return format(startMillis, "yMMMd", locale, timeZone)
        }

        // isSameDay has already moved the calendar, so the time is set again before each field
        // read.
        calendar.timeInMillis = startMillis
        val startYear = calendar.get(Calendar.YEAR)
        val startMonth = calendar.get(Calendar.MONTH)

        calendar.timeInMillis = endMillis
        val endYear = calendar.get(Calendar.YEAR)
        val endMonth = calendar.get(Calendar.MONTH)

        val start = format(startMillis, "yMMMd", locale, timeZone)
        // A same-month end shows only its day, a same-year end drops its year, and otherwise both
        // sides show full dates.
        val end = when {
            startYear == endYear && startMonth == endMonth -> format(endMillis, "d", locale, timeZone)
            startYear == endYear -> format(endMillis, "MMMd", locale, timeZone)
            else -> format(endMillis, "yMMMd", locale, timeZone)
        }
        return "$start$rangeSeparator$end"
    }

    /**
     * Compares the year and day-of-year in the calendar's zone, and leaves the calendar set to the
     * end time.
     */
    private fun isSameDay(start: Long, end: Long, calendar: Calendar): Boolean {
        // Reuses the given Calendar by mutating its time.
        calendar.timeInMillis = start
        val y = calendar.get(Calendar.YEAR)
        val d = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.timeInMillis = end
        val y2 = calendar.get(Calendar.YEAR)
        val d2 = calendar.get(Calendar.DAY_OF_YEAR)
        return y == y2 && d == d2
    }

    private fun format(millis: Long, skeleton: String, locale: Locale, timeZone: TimeZone): String {
        // The pattern generator orders and punctuates the skeleton's fields to suit the locale.
        val pattern = DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton)
        val formatter = SimpleDateFormat(pattern, locale).apply {
            // ICU formatting needs an ICU TimeZone, so the java.util zone is converted by its id.
            this.timeZone = android.icu.util.TimeZone.getTimeZone(timeZone.id)
        }
        return formatter.format(Date(millis))
    }

    /**
     * An en dash with a space on each side.
     */
    private const val rangeSeparator = " \u2013 "
}
