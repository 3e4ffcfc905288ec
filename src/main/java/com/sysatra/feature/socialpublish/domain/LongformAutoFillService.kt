/*
 * Derives key-fact values for longform articles from photo record snapshots. It picks a GPS anchor
 * and a nearby-place search keyword for place-based styles, and derives dates, season, trip length
 * and a city hint from snapshot timestamps and place names. It can also override the hotel or
 * restaurant name with a photo-level place. mergePreservingUserEdits folds these plain lists into
 * existing values without touching user-entered text. All calendar math uses the device's default
 * time zone.
 */
package com.sysatra.feature.socialpublish.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LongformAutoFillService {
    const val SEARCH_RADIUS_METERS = 3_000
    const val MAX_RESULTS = 10

    const val HOTEL_QUERY = "酒店"
    const val RESTAURANT_QUERY = "餐厅"
    const val VENUE_QUERY = "场馆"

    /**
     * Returns (latitude, longitude) of the first snapshot that has both coordinates, or null when
     * none does.
     */
    fun firstGpsAnchor(snapshots: List<AutoFillRecordSnapshot>): Pair<Double, Double>? {
        val anchor = snapshots.firstOrNull { it.latitude != null && it.longitude != null }
        val lat = anchor?.latitude ?: return null
        val lng = anchor.longitude ?: return null
        return lat to lng
    }

    /**
     * Pairs a search keyword with the key-fact id its result should fill; any other style returns
     * null, meaning no place search.
     */
    fun poiQuery(style: LongformArticleStyle): Pair<String, String>? = when (style) {
        LongformArticleStyle.HOTEL_REVIEW -> HOTEL_QUERY to "hotel_name"
        LongformArticleStyle.RESTAURANT_REVIEW -> RESTAURANT_QUERY to "restaurant_name"
        LongformArticleStyle.EVENT_REPORT -> VENUE_QUERY to "venue"
        else -> null
    }

    /**
     * Each style adds only the facts whose source data exists, so snapshots without timestamps or
     * place names give an empty list.
     */
    fun localValues(
        snapshots: List<AutoFillRecordSnapshot>,
        style: LongformArticleStyle,
    ): List<KeyFactValue> {
        val dateRange = dateRange(snapshots)
        val cityHint = cityHint(snapshots)
        return when (style) {
            LongformArticleStyle.FLIGHT_REPORT -> buildList {
                cityHint?.takeIf { it.isNotBlank() }?.let {
                    // Route origin is capped at 10 characters, while the travelogue destination is
                    // capped at 30.
                    add(KeyFactValue(id = "route_from", value = it.take(10)))
                }
                dateRange.startMillis?.let {
                    add(KeyFactValue(id = "flight_date", value = formatDate(it)))
                }
            }
            LongformArticleStyle.HOTEL_REVIEW -> buildList {
                dateRange.startMillis?.let {
                    add(KeyFactValue(id = "stay_date", value = formatDate(it)))
                }
            }
            LongformArticleStyle.EVENT_REPORT -> buildList {
                dateRange.startMillis?.let {
                    add(KeyFactValue(id = "event_date", value = formatDate(it)))
                }
            }
            LongformArticleStyle.TRAVELOGUE -> buildList {
                cityHint?.takeIf { it.isNotBlank() }?.let {
                    add(KeyFactValue(id = "destination", value = it.take(30)))
                }
                val start = dateRange.startMillis
                val end = dateRange.endMillis
                // A single timestamp makes start equal end, which gives a duration of 1 day.
                if (start != null && end != null) {
                    add(KeyFactValue(id = "duration_days", value = durationDays(start, end).toString()))
                }
                start?.let {
                    add(KeyFactValue(id = "season", value = seasonFromMonth(monthOf(it))))
                }
            }
            LongformArticleStyle.HIKING_REPORT -> buildList {
                dateRange.startMillis?.let {
                    add(KeyFactValue(id = "season", value = seasonFromMonth(monthOf(it))))
                }
            }
            // These styles get nothing locally; restaurant names come only from place data.
            LongformArticleStyle.RESTAURANT_REVIEW, LongformArticleStyle.OTHER -> emptyList()
        }
    }

    fun applyPhotoLevelPlace(
        values: List<KeyFactValue>,
        style: LongformArticleStyle,
        placeName: String?,
    ): List<KeyFactValue> {
        val name = placeName?.trim().orEmpty()
        // Null or blank place names leave the list unchanged.
        if (name.isEmpty()) return values
        val targetId = when (style) {
            LongformArticleStyle.HOTEL_REVIEW -> "hotel_name"
            LongformArticleStyle.RESTAURANT_REVIEW -> "restaurant_name"
            else -> return values
        }
        // Removes every entry with the target id before appending the new one, so the place ends
        // up last and appears once.
        return values.filterNot { it.id == targetId } + KeyFactValue(id = targetId, value = name)
    }

    fun mergePreservingUserEdits(
        existing: List<KeyFactValue>,
        filled: List<KeyFactValue>,
    ): Pair<List<KeyFactValue>, Int> {
        // The difference between non-blank counts before and after is the number of newly filled
        // fields. Example: existing [a="x", b=""] with filled [a="y", b="z", c="w"] keeps a,
        // replaces b and appends c, so 3 - 1 returns 2.
        val writtenBefore = existing.count { it.value.trim().isNotEmpty() }
        val merged = existing.toMutableList()
        filled.forEach { candidate ->
            val hasUserValue = existing.any { it.id == candidate.id && it.value.trim().isNotEmpty() }
            if (hasUserValue) return@forEach
            val index = merged.indexOfFirst { it.id == candidate.id }
            when {
                index < 0 -> merged.add(candidate)
                // Only the first entry with that id is considered; a non-blank match is left as
                // is.
                merged[index].value.trim().isEmpty() -> merged[index] = candidate
            }
        }
        val writtenAfter = merged.count { it.value.trim().isNotEmpty() }
        return merged to (writtenAfter - writtenBefore)
    }

    /**
     * A cluster display name on any snapshot wins over every per-photo place name.
     */
    fun cityHint(snapshots: List<AutoFillRecordSnapshot>): String? =
        snapshots.firstNotNullOfOrNull { snapshot ->
            snapshot.placeClusterDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        } ?: snapshots.firstNotNullOfOrNull { snapshot ->
            snapshot.placeName?.trim()?.takeIf { it.isNotEmpty() }
        }

    private fun dateRange(snapshots: List<AutoFillRecordSnapshot>): DateRange {
        // Null and non-positive timestamps are dropped. Sorting makes the first and last values
        // the earliest and latest.
        val times = snapshots.mapNotNull { it.takenAtMillis?.takeIf { value -> value > 0L } }.sorted()
        return DateRange(startMillis = times.firstOrNull(), endMillis = times.lastOrNull())
    }

    fun durationDays(startMillis: Long, endMillis: Long): Int {
        val startDay = startOfDay(startMillis)
        val endDay = startOfDay(endMillis)
        // Adding 12 hours before dividing rounds to the nearest whole day, so a 23- or 25-hour gap
        // between midnights across a clock change still counts as 1. Consecutive days give 1, plus
        // 1, which is 2 days.
        val diffDays = ((endDay - startDay + 43_200_000L) / 86_400_000L).toInt()
        return maxOf(1, diffDays + 1)
    }

    private fun monthOf(millis: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        // Calendar.MONTH is zero-based, so January becomes 1.
        return calendar.get(Calendar.MONTH) + 1
    }

    fun seasonFromMonth(month: Int): String = when (month) {
        3, 4, 5 -> LongformSeason.SPRING.rawValue
        6, 7, 8 -> LongformSeason.SUMMER.rawValue
        // Months 12, 1, 2 and any out-of-range value fall through to winter.
        9, 10, 11 -> LongformSeason.AUTUMN.rawValue
        else -> LongformSeason.WINTER.rawValue
    }

    private fun startOfDay(millis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * A new formatter is built per call, so no instance is shared between threads.
     */
    fun formatDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(millis))

    /**
     * Both ends are null when no snapshot has a usable timestamp.
     */
    private data class DateRange(
        val startMillis: Long?,
        val endMillis: Long?,
    )
}
