/*
 * Groups media capture timestamps into calendar year and month buckets, counting items and keeping
 * the newest timestamp of each bucket as its jump anchor. build makes one pass into two maps keyed
 * by a packed year and month, then derives a newest-first year list and, for each year, all twelve
 * months from December back to January. sameMonth buckets two instants the same way.
 */
package com.sysatra.feature.timeline

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Timeline 真实媒体流一趟构建：年/月真实锚点和数量。 */
object TimeScrubberCatalogBuilder {
    fun build(
        dateTakenMillis: List<Long>,
        timeZone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault(),
    ): TimeScrubberCatalog {
        val calendar = Calendar.getInstance(timeZone, locale)
        val counts = HashMap<Long, Int>()
        val latest = HashMap<Long, Long>()
        dateTakenMillis.forEach { millis ->
            if (millis <= 0L) return@forEach
            calendar.timeInMillis = millis
            val key = pack(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1)
            counts[key] = (counts[key] ?: 0) + 1
            // An older or equal timestamp leaves the month anchor as it is.
            latest[key]?.let { if (millis <= it) return@forEach }
            latest[key] = millis
        }
        if (counts.isEmpty()) return TimeScrubberCatalog(emptyList(), emptyMap())

        val years = counts.keys
            .map { (it shr 16).toInt() }
            .distinct()
            .sortedDescending()
            .map { year ->
                val keys = (1..12).map { pack(year, it) }
                // A year's anchor is the newest of its month anchors, and its count is the sum of
                // its months.
                TimeScrubberYear(year, keys.mapNotNull(latest::get).maxOrNull() ?: 0L, keys.sumOf { counts[it] ?: 0 })
            }
        val months = years.associate { year ->
            year.year to (12 downTo 1).map { month ->
                val key = pack(year.year, month)
                // Months without media stay in the list with a null anchor and a zero count.
                TimeScrubberMonth(year.year, month, latest[key], counts[key] ?: 0)
            }
        }
        return TimeScrubberCatalog(years, months)
    }

    fun sameMonth(
        leftMillis: Long,
        rightMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault(),
    ): Boolean {
        val calendar = Calendar.getInstance(timeZone, locale)
        calendar.timeInMillis = leftMillis
        val leftYear = calendar[Calendar.YEAR]
        val leftMonth = calendar[Calendar.MONTH]
        calendar.timeInMillis = rightMillis
        return leftYear == calendar[Calendar.YEAR] && leftMonth == calendar[Calendar.MONTH]
    }

    /**
     * Months 1 to 12 fit in the low 16 bits, so shr 16 restores the year: pack(2023, 5) is 2023 *
     * 65536 + 5.
     */
    private fun pack(year: Int, month: Int): Long = (year.toLong() shl 16) or month.toLong()
}
