/*
 * Works out which calendar years the memoir timeline holds, which year the viewer is currently in,
 * and which years lie on either side of it. yearsWithContent returns years in the order the rows
 * list them. Callers pass a newest-first year list to adjacentYears and resolvedCurrentYear.
 * resolvedCurrentYear also reads a map from layout key to year and the year from the previous
 * frame.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import java.util.TimeZone

/**
 * 回忆录查看器时间轴：按年跳转所需的年份序列与排版键映射。
 */
object MemoirTimelineYearNavigation {
    /**
     * Scroll key for the start of a year.
     */
    fun yearScrollId(year: Int): String = "year-$year"

    /** 按线列表顺序收集出现过的自然年（去重，保留首次出现顺序）。 */
    fun yearsWithContent(
        rows: List<MemoryTimelineAxisRow>,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<Int> {
        // One Calendar in the given zone is reused for every row, so each row's year is read in
        // that zone.
        val calendar = Calendar.getInstance(timeZone)
        val seen = LinkedHashSet<Int>()
        return rows.mapNotNull { row ->
            calendar.timeInMillis = row.startDateMillis
            val year = calendar.get(Calendar.YEAR)
            // add returns false for a year already seen, so rows in March 2025, January 2025 and
            // 2024 give [2025, 2024].
            if (seen.add(year)) year else null
        }
    }

    /** [amongNewestFirst] 为时间降序年份列表（如 2026,2025,2024）。 */
    fun adjacentYears(current: Int, amongNewestFirst: List<Int>): AdjacentYears {
        val index = amongNewestFirst.indexOf(current)
        // A year that is not in the list has no neighbours, so both fields stay null.
        if (index < 0) return AdjacentYears()
        // With the list newest first, the lower index holds the newer year: in [2026, 2025, 2024],
        // current 2025 gives newer 2026 and older 2024.
        val newerYear = if (index > 0) amongNewestFirst[index - 1] else null
        val olderYear = if (index + 1 < amongNewestFirst.size) amongNewestFirst[index + 1] else null
        return AdjacentYears(newerYear, olderYear)
    }

    /**
     * 按可见格排版键从上到下取第一个有效年；否则回退上一帧年（须仍在年份列表中）；再否则取列表首个年份。
     */
    fun resolvedCurrentYear(
        visibleKeys: List<String>,
        yearByKey: Map<String, Int>,
        orderedYearsNewestFirst: List<Int>,
        previousYear: Int?,
    ): Int? {
        if (orderedYearsNewestFirst.isEmpty()) return null
        // Visible keys with no entry in the map are skipped until one maps to a year.
        val fromVisible = visibleKeys.firstNotNullOfOrNull { yearByKey[it] }
        if (fromVisible != null) return fromVisible
        val previous = previousYear
        if (previous != null && previous in orderedYearsNewestFirst) return previous
        // With nothing visible mapped and no usable previous year, [2026, 2025] gives 2026.
        return orderedYearsNewestFirst.first()
    }

    data class AdjacentYears(
        val newerYear: Int? = null,
        val olderYear: Int? = null,
    )
}
