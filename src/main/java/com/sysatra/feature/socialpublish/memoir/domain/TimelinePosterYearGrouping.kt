/*
 * Buckets rows by the calendar year of startDateMillis in the given time zone. Groups keep the
 * order of each year's first appearance, and rows keep their input order.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import java.util.TimeZone

/// 时间轴年分拣器。把混合年份的事件流按年切成多个段，段的顺序即年份首次出现的顺序。
object TimelinePosterYearGrouping {
    fun group(
        rows: List<MemoryTimelineAxisRow>,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<TimelinePosterYearGroup> {
        val calendar = Calendar.getInstance(timeZone)
        val groups = mutableListOf<TimelinePosterYearGroup>()
        val indexByYear = mutableMapOf<Int, Int>()
        rows.forEach { row ->
            calendar.timeInMillis = row.startDateMillis
            val year = calendar.get(Calendar.YEAR)
            // Given years 2021, 2022, 2021, the second 2021 row joins the first group through
            // indexByYear instead of starting a third group.
            val index = indexByYear[year]
            if (index != null) {
                val existing = groups[index]
                groups[index] = existing.copy(rows = existing.rows + row)
            } else {
                indexByYear[year] = groups.size
                groups.add(TimelinePosterYearGroup(year = year, rows = listOf(row)))
            }
        }
        return groups
    }
}
