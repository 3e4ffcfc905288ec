/*
 * Turns memory events into timeline rows listed newest first. Events without a city key are
 * dropped and the rest sorted oldest first, giving one row each. Neighbouring rows for the same
 * city are merged, then runs of rows are cut into chains at breakpoints and packed so that small
 * cities are grouped into trip rows. A home country, picked from photo counts, decides whether a
 * packed row is labelled by country with its cities listed. One Calendar per makeRows call is
 * shared through yearOf, which mutates it, so the steps run one after another.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.round

object MemoryTimelineAxisBuilder {
    /**
     * A city with at least this many photos stays a row of its own, and a bag of smaller cities is
     * flushed before its photo total would pass this number.
     */
    const val photosPerPage = 4
    const val cityNameSeparator = "・"
    /**
     * Thirty days in milliseconds, 2,592,000,000; only a gap strictly larger than this breaks a
     * chain.
     */
    const val tripBreakGapMillis = 30L * 24L * 60L * 60L * 1_000L

    /**
     * Picks evenly spaced refs that always include the first and last; for 10 refs and limit 4 the
     * indexes are round(i / 3 * 9) = 0, 3, 6, 9, and a negative limit counts as 0.
     */
    fun sampledPhotoRefs(from: List<String>, limit: Int): List<String> {
        if (from.isEmpty()) return emptyList()

        val capped = minOf(maxOf(limit, 0), from.size)
        if (capped <= 0) return emptyList()
        if (capped == 1) return listOf(from.first())
        // The input list itself is returned when the limit covers every ref.
        if (capped == from.size) return from

        // A linked set drops any index that rounding yields twice, and sorting keeps the picks in
        // source order.
        val indexes = linkedSetOf<Int>()
        for (i in 0 until capped) {
            indexes.add(round(i.toDouble() / (capped - 1).toDouble() * (from.size - 1).toDouble()).toInt())
        }

        return indexes.sorted().map { index -> from[index] }
    }

    fun makeRows(
        events: List<MemoryEvent>,
        preferredLanguages: List<String>,
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<MemoryTimelineAxisRow> {
        // This one calendar is reused by both the merge and the breakpoint steps through yearOf.
        val calendar = Calendar.getInstance(timeZone, locale)
        val chronologicalEvents = events
            .filter { it.cityKey != null }
            .sortedWith { lhs, rhs -> compareChronological(lhs, rhs) }
        if (chronologicalEvents.isEmpty()) return emptyList()
        // The home country is found from the unmerged events, so it counts every city-keyed photo.
        val homeCountryKey = inferHomeCountryKey(chronologicalEvents)

        val cityRows = chronologicalEvents.map { event -> makeSingleRow(event) }
        // Merging comes before packing, so the photo counts that packing checks are those of the
        // merged rows.
        val mergedAdjacentCityRows = mergeAdjacentSameCityRows(cityRows, calendar)
        val rows = packWithinBreakpointChains(mergedAdjacentCityRows, homeCountryKey, calendar)
        return rows
            .sortedWith { lhs, rhs -> compareReverseChronological(lhs, rhs) }
            .map { it.sealed(preferredLanguages, locale, timeZone) }
    }

    fun packCityChainForTesting(
        cities: List<MemoryTimelineAxisRow>,
        homeCountryKey: String?,
    ): List<MemoryTimelineAxisRow> =
        packCityChain(cities, homeCountryKey)

    /**
     * Only compares each row with the last merged one, so separate visits to a city with other
     * cities between them stay apart. The merged row gets a new id from the city key and first
     * start, photos are joined with duplicates kept, and for a ref found in both media maps the
     * later row's entry wins.
     */
    private fun mergeAdjacentSameCityRows(
        chronologicalRows: List<MemoryTimelineAxisRow>,
        calendar: Calendar,
    ): List<MemoryTimelineAxisRow> {
        val merged = mutableListOf<MemoryTimelineAxisRow>()
        chronologicalRows.forEach { row ->
            val last = merged.lastOrNull()
            if (last != null && shouldMergeAdjacentCityRows(last, row, calendar)) {
                val mergedMediaByRef = (last.mediaByRef + row.mediaByRef)
                val mergedPhotoRefs = last.photoRefs + row.photoRefs
                merged[merged.lastIndex] = last.copy(
                    id = "city|${last.cityKey ?: row.cityKey ?: "city"}|${last.startDateMillis}",
                    endDateMillis = row.endDateMillis,
                    photoRefs = mergedPhotoRefs,
                    displayPhotoRefs = mergedPhotoRefs,
                    overflowCount = 0,
                    mediaByRef = mergedMediaByRef,
                    countryKey = last.countryKey ?: row.countryKey,
                    countryName = last.countryName ?: row.countryName,
                )
            } else {
                merged.add(row)
            }
        }
        return merged
    }

    /**
     * Rows built by makeSingleRow never have a trip, so the first check only matters for other
     * input. The year test compares the merged row's start with the next row's end, so a merged
     * row never spans two calendar years.
     */
    private fun shouldMergeAdjacentCityRows(
        last: MemoryTimelineAxisRow,
        next: MemoryTimelineAxisRow,
        calendar: Calendar,
    ): Boolean {
        if (last.trip != null || next.trip != null) return false
        if (yearOf(last.startDateMillis, calendar) != yearOf(next.endDateMillis, calendar)) return false

        if (last.cityKey != null && last.cityKey == next.cityKey) return true

        // With no shared city key, rows still merge when they share a country and a trimmed,
        // case-insensitive city name.
        return last.countryKey != null &&
            last.countryKey == next.countryKey &&
            normalizedCityDisplayName(last.cityName) != null &&
            normalizedCityDisplayName(last.cityName) == normalizedCityDisplayName(next.cityName)
    }

    private fun normalizedCityDisplayName(name: String?): String? {
        // A blank or missing name gives null, so two unnamed cities never match by name.
        val trimmed = name?.trim().orEmpty()
        return trimmed.takeIf { it.isNotEmpty() }?.lowercase()
    }

    /**
     * Each chain is packed on its own, so a trip row never spans a breakpoint.
     */
    private fun packWithinBreakpointChains(
        chronologicalRows: List<MemoryTimelineAxisRow>,
        homeCountryKey: String?,
        calendar: Calendar,
    ): List<MemoryTimelineAxisRow> {
        val result = mutableListOf<MemoryTimelineAxisRow>()
        val chain = mutableListOf<MemoryTimelineAxisRow>()

        fun flushChain() {
            if (chain.isEmpty()) return
            result += packCityChain(chain, homeCountryKey)
            chain.clear()
        }

        chronologicalRows.forEach { row ->
            val last = chain.lastOrNull()
            if (last != null && shouldBreakBreakpointChain(last, row, calendar)) {
                flushChain()
            }
            chain.add(row)
        }
        flushChain()

        return result
    }

    /**
     * A break happens when the country differs (null against a key counts), when the gap is over
     * 30 days, or when the year changes. A row ending on Dec 31 and one starting on Jan 2 break on
     * the year alone.
     */
    private fun shouldBreakBreakpointChain(
        previous: MemoryTimelineAxisRow,
        next: MemoryTimelineAxisRow,
        calendar: Calendar,
    ): Boolean {
        if (previous.countryKey != next.countryKey) return true
        if ((next.startDateMillis - previous.endDateMillis) > tripBreakGapMillis) return true
        return yearOf(next.startDateMillis, calendar) != yearOf(previous.endDateMillis, calendar)
    }

    // Cities with a full page of photos stay on their own; smaller ones are bagged into packed trip rows.
    private fun packCityChain(
        cities: List<MemoryTimelineAxisRow>,
        homeCountryKey: String?,
    ): List<MemoryTimelineAxisRow> {
        if (cities.isEmpty()) return emptyList()

        val result = mutableListOf<MemoryTimelineAxisRow>()
        val bag = mutableListOf<MemoryTimelineAxisRow>()
        var bagPhotos = 0

        fun flushBag() {
            if (bag.isEmpty()) return
            if (bag.size >= 2) {
                result += makePackedTripRow(bag, homeCountryKey)
            } else {
                result += bag.first()
            }
            bag.clear()
            bagPhotos = 0
        }

        // A bag of 3 photos followed by a city with 2 gives 5, more than 4, so the bag is flushed
        // and the new city starts a fresh bag. Cities with no photos always fit.
        cities.forEach { city ->
            val photoCount = city.photoRefs.size
            if (photoCount >= photosPerPage) {
                // The open bag is flushed first so rows stay in chronological order around a
                // full-page city.
                flushBag()
                result += city
                return@forEach
            }
            if (bagPhotos + photoCount > photosPerPage) {
                flushBag()
            }
            bag.add(city)
            bagPhotos += photoCount
        }

        flushBag()
        return result
    }

    /**
     * Picks the country with the most photos. Ties go to the country seen first, then to key
     * order. It returns null when no event has a country key.
     */
    private fun inferHomeCountryKey(chronological: List<MemoryEvent>): String? {
        val countryPhotoCount = mutableMapOf<String, Int>()
        val firstOccurrence = mutableMapOf<String, Long>()
        chronological.forEach { event ->
            val countryKey = event.countryKey ?: return@forEach
            countryPhotoCount[countryKey] = (countryPhotoCount[countryKey] ?: 0) + event.photoRefs.size
            // putIfAbsent keeps the earliest start because the input is already sorted oldest
            // first.
            firstOccurrence.putIfAbsent(countryKey, event.startDateMillis)
        }
        return countryPhotoCount.keys.sortedWith(Comparator { lhs, rhs ->
            val countCompare = (countryPhotoCount[rhs] ?: 0).compareTo(countryPhotoCount[lhs] ?: 0)
            if (countCompare != 0) return@Comparator countCompare
            val occurrenceCompare = (firstOccurrence[lhs] ?: Long.MAX_VALUE).compareTo(firstOccurrence[rhs] ?: Long.MAX_VALUE)
            if (occurrenceCompare != 0) return@Comparator occurrenceCompare
            lhs.compareTo(rhs)
        }).firstOrNull()
    }

    /**
     * A row keeps the event id, and null media becomes an empty map.
     */
    private fun makeSingleRow(event: MemoryEvent): MemoryTimelineAxisRow =
        MemoryTimelineAxisRow(
            id = event.id,
            cityKey = event.cityKey,
            cityName = event.cityName,
            countryKey = event.countryKey,
            countryName = event.countryName,
            startDateMillis = event.startDateMillis,
            endDateMillis = event.endDateMillis,
            photoRefs = event.photoRefs,
            displayPhotoRefs = event.photoRefs,
            overflowCount = 0,
            trip = null,
            mediaByRef = event.mediaByRef.orEmpty(),
        )

    /**
     * The country comes from the first city row. A trip is strictly foreign when that key is
     * non-null and differs from home, which includes a null home. It is then labelled by country
     * name with its cities listed; otherwise the label is the city names joined by the separator,
     * with no city list.
     */
    private fun makePackedTripRow(
        cityRows: List<MemoryTimelineAxisRow>,
        homeCountryKey: String?,
    ): MemoryTimelineAxisRow {
        val start = cityRows.first().startDateMillis
        val end = cityRows.last().endDateMillis
        val refs = cityRows.flatMap { it.photoRefs }
        val countryKey = cityRows.first().countryKey
        // The first non-null country name is used, falling back to the key.
        val countryName = cityRows.mapNotNull { it.countryName }.firstOrNull() ?: countryKey
        val orderedCities = orderedUniqueCityNames(cityRows)
        val isStrictForeignTrip = countryKey != null && countryKey != homeCountryKey
        val trip = if (isStrictForeignTrip) {
            MemoryTimelineTripInfo(
                countryName = countryName ?: orderedCities.joinToString(cityNameSeparator),
                cityNames = orderedCities,
            )
        } else {
            MemoryTimelineTripInfo(
                countryName = orderedCities.joinToString(cityNameSeparator),
                cityNames = emptyList(),
            )
        }
        return MemoryTimelineAxisRow(
            id = "trip|${countryKey ?: "local"}|$start",
            cityKey = null,
            cityName = null,
            countryKey = countryKey,
            countryName = countryName,
            startDateMillis = start,
            endDateMillis = end,
            photoRefs = refs,
            displayPhotoRefs = refs,
            overflowCount = 0,
            trip = trip,
            mediaByRef = cityRows.fold(emptyMap()) { acc, row -> acc + row.mediaByRef },
        )
    }

    /**
     * Drops repeats by city key, then by lowercase display name, keeping first-seen order. Rows
     * with neither name nor key are skipped.
     */
    private fun orderedUniqueCityNames(cityRows: List<MemoryTimelineAxisRow>): List<String> {
        val seenKeys = linkedSetOf<String>()
        val seenDisplayNames = linkedSetOf<String>()
        val names = mutableListOf<String>()
        cityRows.forEach { row ->
            row.cityKey?.let { cityKey ->
                if (!seenKeys.add(cityKey)) return@forEach
            }
            val display = row.cityName ?: row.cityKey.orEmpty()
            if (display.isEmpty()) return@forEach
            if (seenDisplayNames.add(display.lowercase())) {
                names.add(display)
            }
        }
        return names
    }

    /**
     * Newest start comes first, then later end, and ids in ascending order settle full ties so the
     * order is repeatable.
     */
    internal fun compareReverseChronological(lhs: MemoryTimelineAxisRow, rhs: MemoryTimelineAxisRow): Int {
        if (lhs.startDateMillis != rhs.startDateMillis) return rhs.startDateMillis.compareTo(lhs.startDateMillis)
        if (lhs.endDateMillis != rhs.endDateMillis) return rhs.endDateMillis.compareTo(lhs.endDateMillis)
        return lhs.id.compareTo(rhs.id)
    }

    /**
     * Orders by oldest start, then earlier end, then id.
     */
    internal fun compareChronological(lhs: MemoryEvent, rhs: MemoryEvent): Int {
        if (lhs.startDateMillis != rhs.startDateMillis) return lhs.startDateMillis.compareTo(rhs.startDateMillis)
        if (lhs.endDateMillis != rhs.endDateMillis) return lhs.endDateMillis.compareTo(rhs.endDateMillis)
        return lhs.id.compareTo(rhs.id)
    }

    /**
     * Sets the shared calendar's time, so the year follows that calendar's time zone and
     * overwrites its previous state.
     */
    private fun yearOf(millis: Long, calendar: Calendar): Int {
        calendar.timeInMillis = millis
        return calendar.get(Calendar.YEAR)
    }
}
