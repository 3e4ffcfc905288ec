/*
 * Builds the timeline's day sections from photos and keeps them current through incremental
 * patches. A full build goes through groupedSectionData, which buckets photos by local midnight
 * via startOfDay, orders days and photos newest first, and labels each day through title. title
 * joins the text from datePart with the localities from orderedLocalities. The patch methods reuse
 * existing sections keyed by the same midnight Dates, and a null result tells the caller to
 * regroup with displaySections. Each public method creates its own Calendar and passes it to
 * startOfDay, which overwrites its time on every call.
 */
package com.sysatra.feature.timeline

import android.icu.text.RelativeDateTimeFormatter
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Groups timeline photos into one section per **calendar day**; header order **newest → oldest**.
 * Headers show the localized date (with ICU "today"/"yesterday" where available) followed by
 * the photos' localities in chronological order.
 */
object TimelineSectionFormatter {

    // Single untitled section holding all photos in video mode
    fun flatVideoSections(photos: List<TimelinePhoto>): List<TimelineSection> =
        if (photos.isEmpty()) {
            emptyList()
        } else {
            // Photos keep the order they were passed in. No day grouping or sorting happens in
            // this mode.
            listOf(TimelineSection("__flat_video__", photos))
        }

    /**
     * Full regroup. Each section's anchorDayMillis is the local midnight of its day, the same
     * instant used as the grouping key.
     */
    fun displaySections(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap()
    ): List<TimelineSection> =
        groupedSectionData(photos, localityByPhotoId).map { (day, title, sectionPhotos) ->
            TimelineSection(
                title = title,
                photos = sectionPhotos,
                anchorDayMillis = day.time
            )
        }

    // Re-titles existing sections with locality data without regrouping the photos
    fun applyLocalityToSections(
        sections: List<TimelineSection>,
        localityByPhotoId: Map<Long, String>
    ): List<TimelineSection> {
        // Returns the input list itself, so existing titles stay as they were.
        if (localityByPhotoId.isEmpty() || sections.isEmpty()) return sections
        val calendar = Calendar.getInstance(Locale.getDefault())
        return sections.map { section ->
            if (section.photos.isEmpty()) {
                section
            } else {
                // The first photo decides the day. Sections built here hold photos of one day
                // sorted newest first.
                val day = startOfDay(calendar, section.photos.first().dateTakenMillis)
                val title = title(day, section.photos, localityByPhotoId)
                section.copy(
                    title = title,
                    anchorDayMillis = section.anchorDayMillis ?: day.time
                )
            }
        }
    }

    /**
     * For example, localities Harbor then Old Town give "<date text> · Harbor · Old Town". With no
     * localities, the date text stands alone.
     */
    fun title(
        anchorDay: Date,
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String>
    ): String {
        val datePart = datePart(anchorDay)
        val localityParts = orderedLocalities(photos, localityByPhotoId)
        return if (localityParts.isEmpty()) {
            datePart
        } else {
            "$datePart · ${localityParts.joinToString(" · ")}"
        }
    }

    // Keeps only photos still present in the grid; returns null when a full regroup is needed.
    fun patchSectionsFromFilterChange(
        previousSections: List<TimelineSection>,
        nextGridPhotos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap()
    ): List<TimelineSection>? {
        if (previousSections.isEmpty()) {
            // With no previous sections nothing can be patched, so any photo present forces a
            // regroup.
            return if (nextGridPhotos.isEmpty()) emptyList() else null
        }

        // Fresh photo objects from the grid replace the previous ones. Only ids decide membership.
        val photosById = nextGridPhotos.associateBy { it.id }
        val calendar = Calendar.getInstance(Locale.getDefault())
        val updated = previousSections.mapNotNull { section ->
            val photos = section.photos.mapNotNull { photosById[it.id] }
            if (photos.isEmpty()) {
                null
            } else {
                // The grid's copies may carry different timestamps, so the order and the day are
                // recomputed.
                val sortedPhotos = photos.sortedByDescending { it.dateTakenMillis }
                val day = startOfDay(calendar, sortedPhotos.first().dateTakenMillis)
                TimelineSection(
                    title = title(day, sortedPhotos, localityByPhotoId),
                    photos = sortedPhotos,
                    anchorDayMillis = day.time
                )
            }
        }
        val patchedIds = updated.flatMap { it.photos }.map { it.id }
        // For example, if previous sections hold 10 distinct ids and the next grid has 11 photos,
        // then 10 != 11 and the result is null. Ids repeated across sections count once.
        if (patchedIds.toSet().size != nextGridPhotos.size) return null
        return updated
    }

    // Applies a grid delta to the existing sections; returns null when a full rebuild is required.
    fun patchSectionsFromGridChange(
        previousSections: List<TimelineSection>,
        nextGridPhotos: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        localityByPhotoId: Map<Long, String> = emptyMap()
    ): List<TimelineSection>? {
        if (delta.kind == TimelineSnapshotDelta.Kind.FullReload) return null
        if (delta.isEmpty) return null
        // Reload-type, empty, full-replace and large deltas over 200 patch operations are all left
        // to a full regroup.
        if (delta.requiresFullReplace || delta.patchOperationCount > 200) return null
        val previousPhotoCount = previousSections.sumOf { it.photos.size }
        // When the patcher reports true for the previous and next photo counts with this delta,
        // the result is null.
        if (TimelineGridCorePatcher.missedConflatedInserts(previousPhotoCount, nextGridPhotos.size, delta)) {
            return null
        }

        val calendar = Calendar.getInstance(Locale.getDefault())
        val removed = delta.removedIds.toSet()
        val updatedIdSet = delta.updatedIds.toSet()
        val nextById = nextGridPhotos.associateBy { it.id }
        val buckets = mutableMapOf<Date, TimelineSection>()

        previousSections.forEach { section ->
            if (section.photos.isEmpty()) return@forEach
            val day = startOfDay(calendar, section.photos.first().dateTakenMillis)
            // Updated photos are taken out of their old section here and re-added below by their
            // current date, so a photo whose date changed moves to its new day. Remaining photos
            // are swapped for their grid copies when present.
            val kept = section.photos
                .filter { it.id !in removed && it.id !in updatedIdSet }
                .map { nextById[it.id] ?: it }
            if (kept.isNotEmpty()) {
                // The bucket key is the day of the section's first photo. A later section on the
                // same day overwrites an earlier one. Labels of untouched sections are not
                // recomputed; sections that lost photos get a fresh label.
                buckets[day] = if (kept.size == section.photos.size) {
                    section.copy(photos = kept)
                } else {
                    section.copy(title = title(day, kept, localityByPhotoId), photos = kept)
                }
            }
        }

        // Only inserted or updated photos are placed. Each goes into the bucket of its own day,
        // and untouched grid photos are already in their buckets.
        nextGridPhotos.forEach { photo ->
            if (photo.id !in delta.insertedIds && photo.id !in delta.updatedIds) return@forEach
            val day = startOfDay(calendar, photo.dateTakenMillis)
            val existing = buckets[day]
            if (existing == null) {
                buckets[day] = TimelineSection(
                    title = title(day, listOf(photo), localityByPhotoId),
                    photos = listOf(photo),
                    anchorDayMillis = day.time
                )
            } else {
                // Removing the same id first prevents duplicates. Each added photo recomputes the
                // title, so inserting n photos into one day builds the label n times.
                val mergedPhotos = (existing.photos.filter { it.id != photo.id } + photo)
                    .sortedByDescending { it.dateTakenMillis }
                buckets[day] = existing.copy(
                    title = title(day, mergedPhotos, localityByPhotoId),
                    photos = mergedPhotos,
                    anchorDayMillis = existing.anchorDayMillis ?: day.time
                )
            }
        }

        // Date keys are ordered by epoch millis, which puts the newest day first.
        val updatedSections = buckets.entries
            .sortedByDescending { it.key.time }
            .map { it.value }

        return updatedSections
    }

    // Merges newly loaded photos into their day sections, creating sections as needed
    fun insertPhotosIntoSections(
        sections: List<TimelineSection>,
        insertedPhotos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap()
    ): List<TimelineSection> {
        // Returns the same list instance when nothing is inserted.
        if (insertedPhotos.isEmpty()) return sections
        val calendar = Calendar.getInstance(Locale.getDefault())
        val buckets = mutableMapOf<Date, TimelineSection>()
        sections.forEach { section ->
            if (section.photos.isNotEmpty()) {
                val day = startOfDay(calendar, section.photos.first().dateTakenMillis)
                // If two sections fall on the same day, the later one replaces the earlier.
                buckets[day] = section
            }
        }
        insertedPhotos.forEach { photo ->
            val day = startOfDay(calendar, photo.dateTakenMillis)
            val existing = buckets[day]
            if (existing == null) {
                buckets[day] = TimelineSection(
                    title = title(day, listOf(photo), localityByPhotoId),
                    photos = listOf(photo),
                    anchorDayMillis = day.time
                )
            } else {
                val mergedPhotos = (existing.photos.filter { it.id != photo.id } + photo)
                    .sortedByDescending { it.dateTakenMillis }
                buckets[day] = existing.copy(
                    title = title(day, mergedPhotos, localityByPhotoId),
                    photos = mergedPhotos,
                    anchorDayMillis = existing.anchorDayMillis ?: day.time
                )
            }
        }
        // Unlike the filter path, no count check is made. Every inserted photo lands in exactly
        // one day bucket.
        return buckets.entries
            .sortedByDescending { it.key.time }
            .map { it.value }
    }

    private fun groupedSectionData(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String>
    ): List<Triple<Date, String, List<TimelinePhoto>>> {
        if (photos.isEmpty()) return emptyList()
        val calendar = Calendar.getInstance(Locale.getDefault())
        val buckets = mutableMapOf<Date, MutableList<TimelinePhoto>>()
        // For example, photos at 09:00 and 18:00 on one day plus one from the day before give two
        // buckets. The later day comes first, with its 18:00 photo leading.
        photos.forEach { photo ->
            val day = startOfDay(calendar, photo.dateTakenMillis)
            buckets.getOrPut(day) { mutableListOf() }.add(photo)
        }
        return buckets.entries
            .sortedByDescending { it.key.time }
            .map { (day, sectionPhotos) ->
                val sortedPhotos = sectionPhotos.sortedByDescending { it.dateTakenMillis }
                val label = title(day, sortedPhotos, localityByPhotoId)
                Triple(day, label, sortedPhotos)
            }
    }

    internal fun orderedLocalities(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String>
    ): List<String> {
        val seen = LinkedHashSet<String>()
        val labels = mutableListOf<String>()
        // Walks oldest first, so each locality appears at its first visit. For example, A at
        // 08:00, B at 12:00 and A at 16:00 give [A, B]. Missing and blank localities are skipped.
        photos.sortedBy { it.dateTakenMillis }.forEach { photo ->
            val locality = localityByPhotoId[photo.id]?.takeIf { it.isNotBlank() } ?: return@forEach
            if (seen.add(locality)) labels += locality
        }
        return labels
    }

    /**
     * The now and locale parameters fix the reference time and the language. Both the date text
     * and the Calendar use the system default time zone.
     */
    internal fun datePart(date: Date, now: Date = Date(), locale: Locale = Locale.getDefault()): String {
        val dateText = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
        val calendar = Calendar.getInstance(locale)
        if (isSameDay(date, now, calendar)) {
            // Gives the ICU "today" wording, then the date. Without ICU wording, only the date is
            // returned.
            relativeDayLabel(locale, isToday = true)?.let { return "$it · $dateText" }
            return dateText
        }
        // Subtracts one calendar day from now, so month and year boundaries are handled by
        // Calendar.
        val yesterday = Calendar.getInstance(locale).apply {
            time = now
            add(Calendar.DAY_OF_YEAR, -1)
        }.time
        if (isSameDay(date, yesterday, calendar)) {
            relativeDayLabel(locale, isToday = false)?.let { return "$it · $dateText" }
            return dateText
        }
        // A daysAgo of 1 is already caught by the yesterday branch, so the weekday is only added
        // from 2 to 6 days back. Future dates coerce to 0 and get the plain date.
        val daysAgo = daysBetween(date, now, calendar)
        if (daysAgo in 1..6) {
            // Resets the calendar because isSameDay left it on yesterday.
            calendar.time = date
            val weekday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale).orEmpty()
            if (weekday.isNotEmpty()) return "$dateText $weekday"
        }
        return dateText
    }

    // Localized "today"/"yesterday" wording from ICU; null when ICU cannot provide it
    private fun relativeDayLabel(locale: Locale, isToday: Boolean): String? =
        runCatching {
            // runCatching turns any failure, in getInstance or in format, into null.
            val formatter = RelativeDateTimeFormatter.getInstance(locale)
            formatter.format(
                if (isToday) {
                    RelativeDateTimeFormatter.Direction.THIS
                } else {
                    RelativeDateTimeFormatter.Direction.LAST
                },
                RelativeDateTimeFormatter.AbsoluteUnit.DAY
            )
        }.getOrNull()

    /**
     * Overwrites the caller's calendar and returns a new Date each time. Date equality uses
     * millis, so the result works as a map key. For example, 14:35:20.500 becomes 00:00:00.000 of
     * the same local day.
     */
    private fun startOfDay(calendar: Calendar, millis: Long): Date {
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Compares year, month and day in the calendar's time zone. Afterwards the calendar is left
     * set to b.
     */
    private fun isSameDay(a: Date, b: Date, calendar: Calendar): Boolean {
        calendar.time = a
        val yearA = calendar.get(Calendar.YEAR)
        val monthA = calendar.get(Calendar.MONTH)
        val dayA = calendar.get(Calendar.DAY_OF_MONTH)
        calendar.time = b
        return yearA == calendar.get(Calendar.YEAR) &&
            monthA == calendar.get(Calendar.MONTH) &&
            dayA == calendar.get(Calendar.DAY_OF_MONTH)
    }

    // Calendar days between the two dates in the calendar's time zone, never negative
    private fun daysBetween(earlier: Date, later: Date, calendar: Calendar): Int {
        // Counts calendar days, not 24-hour spans. For example, 23:00 on one day and 01:00 the
        // next are 1 apart, although only two hours pass between them.
        val zone = calendar.timeZone.toZoneId()
        val start = earlier.toInstant().atZone(zone).toLocalDate().toEpochDay()
        val end = later.toInstant().atZone(zone).toLocalDate().toEpochDay()
        return (end - start).coerceAtLeast(0L).toInt()
    }
}
