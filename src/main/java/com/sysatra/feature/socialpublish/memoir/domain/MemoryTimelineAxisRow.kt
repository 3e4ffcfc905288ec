/*
 * A timeline row describes one place, either a single city or a trip, along with a date range and
 * its media refs. sealed() returns a copy with display fields filled in: the date text from
 * MemoryTimelineDateText, the title and trip city names from MemoirCityShortName, and photo and
 * video counts from mediaCounts. Those counts rely on the refs in photoRefs being looked up in
 * mediaByRef.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Locale
import java.util.TimeZone

/**
 * One spine row in the timeline.
 */
data class MemoryTimelineAxisRow(
    val id: String,
    val cityKey: String? = null,
    val cityName: String?,
    val countryKey: String? = null,
    val countryName: String? = null,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val dateText: String = "",
    val displayTitle: String = "",
    /** Translated city names on trip rows. */
    val tripCityDisplayNames: List<String> = emptyList(),
    val photoRefs: List<String>,
    val displayPhotoRefs: List<String>,
    val overflowCount: Int = 0,
    val trip: MemoryTimelineTripInfo? = null,
    val mediaByRef: Map<String, TimelineRefMedia> = emptyMap(),
    val photoCount: Int = 0,
    val videoCount: Int = 0,
) {
    fun media(forRef: String): TimelineRefMedia? = mediaByRef[forRef]

    /** Fills in the localized date text, title and trip city names, and recounts photos and videos. */
    fun sealed(
        preferredLanguages: List<String>,
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): MemoryTimelineAxisRow {
        // A non-empty dateText is kept as it is. Only an empty one is built from the start and end
        // millis, using the given locale and time zone.
        val localizedDate =
            if (dateText.isNotEmpty()) {
                dateText
            } else {
                MemoryTimelineDateText.range(
                    startMillis = startDateMillis,
                    endMillis = endDateMillis,
                    locale = locale,
                    timeZone = timeZone,
                )
            }
        val displayTitle: String
        val cityNames: List<String>
        val trip = this.trip
        // Trip rows use the trip's country name as the title and translate each trip city, keeping
        // the raw name when displayName returns null. Other rows use the translated city, then the
        // raw cityName, then an empty string.
        if (trip != null) {
            displayTitle = trip.countryName
            cityNames = trip.cityNames.map { MemoirCityShortName.displayName(it, preferredLanguages) ?: it }
        } else {
            displayTitle =
                MemoirCityShortName.displayName(cityName, preferredLanguages) ?: cityName ?: ""
            cityNames = emptyList()
        }
        // Counts are taken over photoRefs, not displayPhotoRefs, so they cover every ref the row
        // holds.
        val counts = mediaCounts(photoRefs, mediaByRef)
        return copy(
            dateText = localizedDate,
            displayTitle = displayTitle,
            tripCityDisplayNames = cityNames,
            photoCount = counts.first,
            videoCount = counts.second,
        )
    }

    companion object {
        fun mediaCounts(
            photoRefs: List<String>,
            mediaByRef: Map<String, TimelineRefMedia>,
        ): Pair<Int, Int> {
            var videos = 0
            for (ref in photoRefs) {
                // A ref that is missing from mediaByRef, or whose media is not a video, counts as
                // a photo. For example, refs a, b and c where only b is a video yield 2 to 1.
                if (mediaByRef[ref]?.isVideo == true) videos++
            }
            return (photoRefs.size - videos) to videos
        }
    }
}
