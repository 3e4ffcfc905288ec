/*
 * Builds one map stop per city cluster from the timeline rows' photos, counting only visits in the
 * requested years. The single-year overload delegates to the set version. A cluster becomes a stop
 * only if it has a center coordinate and an in-year visit containing a timeline photo. Stops are
 * ordered by first visit time, then by cityKey.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import java.util.TimeZone

/// 把时间轴事件用到的照片按城市汇总成 FootprintCityStop，并按首次到访时间排序。
object TimelinePosterYearMapPresenter {
    fun stops(
        year: Int,
        rows: List<MemoryTimelineAxisRow>,
        clusters: List<MemoryCityCluster>,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<FootprintCityStop> = stops(setOf(year), rows, clusters, timeZone)

    /// 多年份 union 的版本：每个城市取"在 [years] 任一年内、含有时间轴照片的最早 visit"。
    /// 单年传 `setOf(year)` 即可。
    fun stops(
        years: Set<Int>,
        rows: List<MemoryTimelineAxisRow>,
        clusters: List<MemoryCityCluster>,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<FootprintCityStop> {
        if (years.isEmpty()) return emptyList()
        // Only photos referenced by some row count here. With none, no city can qualify.
        val photoRefIndex = rows.flatMap { it.photoRefs }.toSet()
        if (photoRefIndex.isEmpty()) return emptyList()
        val calendar = Calendar.getInstance(timeZone)
        return clusters
            .mapNotNull { cluster ->
                val coordinate = cluster.centerCoordinate ?: return@mapNotNull null
                // Visits are filtered by the year of their start time in the given time zone,
                // matching how rows are grouped by year.
                val visitsInYearSet = cluster.visits.filter { event ->
                    calendar.timeInMillis = event.startDateMillis
                    calendar.get(Calendar.YEAR) in years
                }
                val firstVisitInYear = visitsInYearSet
                    .mapNotNull { event ->
                        val chosenRefs = event.photoRefs.filter { it in photoRefIndex }
                        if (chosenRefs.isEmpty()) null else event to chosenRefs
                    }
                    .minByOrNull { (event, _) -> event.startDateMillis }
                    ?: return@mapNotNull null
                val (firstEvent, _) = firstVisitInYear
                // Sums matching photos over all in-year visits, not just the first; for example,
                // visits with 2 and 3 matching refs give 5.
                val photoCountInYear = visitsInYearSet.sumOf {
                    it.photoRefs.count { ref -> ref in photoRefIndex }
                }
                // Uses the same filter and minimum as firstVisitInYear, so the result is the first
                // element of that visit's chosenRefs.
                val coverRef = visitsInYearSet
                    .mapNotNull { event ->
                        val candidate = event.photoRefs.firstOrNull { it in photoRefIndex }
                        candidate?.let { event to it }
                    }
                    .minByOrNull { (event, _) -> event.startDateMillis }
                    ?.second
                FootprintCityStop(
                    cityKey = cluster.cityKey,
                    cityName = cluster.cityName,
                    coordinate = coordinate,
                    firstVisitMillis = firstEvent.startDateMillis,
                    representativeRef = coverRef,
                    photoCount = photoCountInYear,
                )
            }
            .sortedWith(compareBy<FootprintCityStop> { it.firstVisitMillis }.thenBy { it.cityKey })
    }
}
