/*
 * Filters a memory timeline down to the events that may be shown, and groups them into per-city
 * chapters, optionally limited to a set of years. visibleEvents is the only filtering path. It
 * drops events of cities hidden in byCity, events overlapping a hidden period, and events whose
 * start year falls outside selectedYears. yearsWithContent, chapters and isEmptyScope all build on
 * it, so they share its rules. Years are read from a clone of the passed Calendar, so that
 * calendar's time zone sets the year boundaries.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar

/**
 * 把 timeline 投影到所选年份子集上的纯函数。
 *
 * 「显示哪些事件」的过滤都走这里；直接过滤 [MemoryEvent]，按事件起始时间取年。
 *
 * 纯内存。时间用注入的 [Calendar] 取年份（默认系统时区）。
 */
object MemoirYearScope {

    /**
     * 一座城市在作用域内的所有可见事件聚合成的一段城市章节。
     *
     * 派生视图（源数据是逐条 [MemoryEvent]），随过滤条件重算。
     */
    data class CityChapter(
        val cityKey: String,
        val cityName: String,
        val visits: List<MemoryEvent>,
    ) {
        /** 首抵（第一条事件的起）。[visits] 非空（[chapters] 只为含访问的城市构建）。 */
        val firstVisitMillis: Long get() = visits.first().startDateMillis
        /** 末访（最后一条事件的止）。 */
        val lastVisitMillis: Long get() = visits.last().endDateMillis
        /** 访问条数。 */
        val visitCount: Int get() = visits.size
        /** 各事件照片数之和（不去重）。 */
        val totalPhotoCount: Int get() = visits.sumOf { it.photoRefs.size }
        /** 各事件照片引用按事件顺序拼接，保留重复。 */
        val photoRefs: List<String> get() = visits.flatMap { it.photoRefs }
        /** 各事件起始时间所在年份（按出现顺序去重，使用系统默认 Calendar）。 */
        val years: List<Int> get() = visits.map { yearOf(it.startDateMillis) }.distinct()
    }

    /**
     * 产出可显示的事件，按起始时间排序。剔除：
     * - 所在城市被用户在 byCity 中隐藏的事件；
     * - 与任一隐藏期重叠的事件；
     * - [selectedYears] 非空时，起始年不在其中的事件。
     *
     * [inYears] 只作为 [selectedYears] 的默认值。
     */
    fun visibleEvents(
        from: MemoryTimeline,
        inYears: Set<Int>? = null,
        calendar: Calendar = Calendar.getInstance(),
        selectedYears: Set<Int>? = inYears,
    ): List<MemoryEvent> {
        // 收集被用户在城市层（byCity）隐藏的城市
        val hiddenCityKeys: Set<String> = from.byCity
            .filter { it.hiddenByUser }
            .map { it.cityKey }
            .toSet()
        // Overlap with hidden periods uses strict comparisons, so touching ranges are kept. For
        // example, an event from 100 to 200 and a period from 200 to 300 give 200 > 200, which is
        // false, so the event stays. The stable sortedBy keeps input order for equal start times.
        // chapters relies on this order for visit order and for city order.
        return from.events
            .filter { ev ->
                val cityKey = ev.cityKey
                // 城市被隐藏时，该城事件全部剔除
                if (cityKey != null && cityKey in hiddenCityKeys) return@filter false
                // 与任一隐藏期重叠的事件整段剔除
                if (overlapsHiddenPeriod(ev, from.hiddenPeriods)) return@filter false
                // 指定了年份时只保留起始年在其中的事件
                if (selectedYears != null && yearOf(ev.startDateMillis, calendar) !in selectedYears) return@filter false
                // Events with a null cityKey pass the city check. Only a null selectedYears turns
                // off the year filter. An empty set removes every event.
                true
            }
            .sortedBy { it.startDateMillis }
    }

    /**
     * 有可显示且带 cityKey 的事件的年份（按事件顺序去重），口径同 [visibleEvents]。
     */
    fun yearsWithContent(
        from: MemoryTimeline,
        calendar: Calendar = Calendar.getInstance(),
    ): List<Int> =
        visibleEvents(from, calendar = calendar, selectedYears = null)
            .filter { it.cityKey != null }
            .mapTo(LinkedHashSet<Int>()) { yearOf(it.startDateMillis, calendar) }
            .toList()

    /**
     * 作用域为空：[selectedYears] 下没有任何 [chapters]，且没有作用域内素材。
     */
    fun isEmptyScope(
        from: MemoryTimeline,
        selectedYears: Set<Int>?,
        hasScopedMaterial: Boolean,
        calendar: Calendar = Calendar.getInstance(),
    ): Boolean {
        // chapters skips events without a cityKey, so a scope holding only such events still
        // counts as journey-empty here.
        val journeyEmpty = chapters(from, calendar = calendar, selectedYears = selectedYears).isEmpty()
        val noMaterial = !hasScopedMaterial
        // Both must hold. For example, no chapters but hasScopedMaterial set to true gives false.
        return journeyEmpty && noMaterial
    }

    /**
     * 把可见事件按 cityKey 重组为 [CityChapter]（按城市首次出现的顺序），
     * 没有 cityKey 的事件不计入。[inYears] 只作为 [selectedYears] 的默认值。
     */
    fun chapters(
        from: MemoryTimeline,
        inYears: Set<Int>? = null,
        calendar: Calendar = Calendar.getInstance(),
        selectedYears: Set<Int>? = inYears,
    ): List<CityChapter> =
        visibleEvents(from, selectedYears = selectedYears, calendar = calendar)
            .groupBy { it.cityKey }
            // 缺城市名时用 cityKey 自身作占位
            .mapNotNull { (key, visits) ->
                key?.let { CityChapter(cityKey = it, cityName = visits.first().cityName ?: it, visits = visits) }
            }

    /** 在 [calendar] 的副本上取年份，时区由传入的 calendar 决定。 */
    internal fun yearOf(millis: Long, calendar: Calendar = Calendar.getInstance()): Int {
        // The clone keeps the caller's calendar unchanged when its time is set here.
        val c = calendar.clone() as Calendar
        c.timeInMillis = millis
        // The year depends on the zone. Millis 0 gives 1970 under UTC but 1969 in any zone west of
        // UTC.
        return c.get(Calendar.YEAR)
    }

    /** 事件与任一隐藏期重叠即隐藏。 */
    private fun overlapsHiddenPeriod(ev: MemoryEvent, periods: List<MemoryHiddenPeriod>): Boolean =
        periods.any { ev.startDateMillis < it.endDateMillis && ev.endDateMillis > it.startDateMillis }
}
