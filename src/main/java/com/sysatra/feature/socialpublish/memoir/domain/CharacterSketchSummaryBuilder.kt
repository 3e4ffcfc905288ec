/*
 * Condenses a memory timeline into a summary of cities, photo and event counts, year span and
 * place categories. Events are first dropped if their city is hidden by the user or their time
 * range overlaps any hidden period. Every later figure is computed only from that filtered list.
 * Months and years are read in the given time zone.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CharacterSketchSummaryBuilder {
    const val maxCities = 50

    fun build(
        from: MemoryTimeline,
        timeZone: TimeZone = TimeZone.getDefault(),
        placeCategories: List<CharacterPlaceCategoryStat> = emptyList(),
    ): CharacterSketchSummary {
        val hiddenCityKeys = from.byCity.filter { it.hiddenByUser }.map { it.cityKey }.toSet()
        val events = from.events.filter { event ->
            val hidden = event.cityKey?.let { it in hiddenCityKeys } ?: false
            !hidden && !overlapsHiddenPeriod(event, from.hiddenPeriods)
        }

        val byCity = events.filter { it.cityKey != null }.groupBy { it.cityKey!! }
        // Each city is paired with its latest start time so the list can be sorted newest-first
        // and cut to maxCities; the pair is then dropped.
        val cities = byCity.map { (cityKey, group) ->
            val sorted = group.sortedBy { it.startDateMillis }
            val lastVisitMillis = sorted.last().startDateMillis
            // Falls back to the raw city key when no event in the group carries a name.
            val cityName = group.mapNotNull { it.cityName }.firstOrNull() ?: cityKey
            Pair(
                lastVisitMillis,
                CharacterSketchSummary.City(
                    name = cityName,
                    visits = group.size,
                    firstVisit = monthString(sorted.first().startDateMillis, timeZone),
                    lastVisit = monthString(sorted.last().startDateMillis, timeZone),
                ),
            )
        }
            .sortedByDescending { it.first }
            .take(maxCities)
            .map { it.second }

        return CharacterSketchSummary(
            cities = cities,
            totalPhotos = events.sumOf { it.photoRefs.size },
            totalEvents = events.size,
            yearSpan = yearSpan(events, timeZone),
            placeCategories = placeCategories.map {
                CharacterSketchSummary.PlaceCategory(it.category.rawValue, it.placeCount)
            },
        )
    }

    /**
     * Strict comparisons, so an event ending exactly when a period starts does not count as
     * overlapping and is kept.
     */
    private fun overlapsHiddenPeriod(event: MemoryEvent, periods: List<MemoryHiddenPeriod>): Boolean = periods.any { p ->
        event.startDateMillis < p.endDateMillis && event.endDateMillis > p.startDateMillis
    }

    private fun monthString(millis: Long, timeZone: TimeZone): String {
        val fmt = SimpleDateFormat("yyyy-MM", Locale.US).apply { this.timeZone = timeZone }
        return fmt.format(Date(millis))
    }

    private fun yearSpan(events: List<MemoryEvent>, timeZone: TimeZone): String {
        // No events yields an empty span.
        if (events.isEmpty()) return ""
        val cal = Calendar.getInstance(timeZone)
        val years = events.map { event ->
            cal.timeInMillis = event.startDateMillis
            cal.get(Calendar.YEAR)
        }
        val first = years.min()
        val last = years.max()
        // Years 2019 to 2023 give "2019-2023"; a single year 2021 gives "2021".
        return if (first == last) first.toString() else "$first-$last"
    }
}
